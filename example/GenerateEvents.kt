import org.gradle.testfixtures.ProjectBuilder
import tasks.GenerateEventClassesTask
import java.io.File

/**
 * Plays a Gradle build's part: registers generateEventClasses in a ProjectBuilder project and runs
 * its actions. Arguments: PROJECT_DIR API_URL API_KEY OUTPUT_DIR.
 */
fun main(args: Array<String>) {
    val (projectDir, apiUrl, apiKey, outputDir) = args
    val project = ProjectBuilder.builder().withProjectDir(File(projectDir)).build()
    val task = project.tasks.register("generateEventClasses", GenerateEventClassesTask::class.java) {
        it.apiKey.set(apiKey)
        it.apiUrl.set(apiUrl)
        it.outputDir.set(File(outputDir))
    }.get()
    task.actions.forEach { it.execute(task) }
}
