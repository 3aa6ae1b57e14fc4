/*
 * Generates Kotlin constant objects from event definitions fetched over HTTP, as a Gradle task.
 * The task downloads a JSON document, reads the array at data.definitions, and turns each
 * definition into a Kotlin object built with KotlinPoet. Each object gets a constant for every
 * scalar field and a list for tags. It also gets a nested Properties object, with one more nested
 * object for each property that has sub_properties. All the builders for one definition are filled
 * first and then written once. The package is derived from where outputDir sits under a java or
 * kotlin source root, with "events" appended.
 */
package tasks

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Gradle supplies the implementations of the abstract properties; apiKey and outputDir have no
 * default and must be set before the task runs.
 */
abstract class GenerateEventClassesTask : DefaultTask() {

    @get:Input
    abstract val apiKey: Property<String>

    @get:Input
    abstract val apiUrl: Property<String>

    init {
        // A convention is only a default; a value configured in the build script replaces it.
        apiUrl.convention("https://api.events.example/internal/v1/definitions/all")
    }

    /**
     * Gradle tracks this directory as output, while writeClassToFile writes to the enclosing
     * source root found by walking upward from it.
     */
    @get:OutputDirectory
    abstract val outputDir: Property<File>

    @TaskAction
    fun generate() {
        // Each definition is fetched, parsed, built and written in turn, so an error in one
        // definition stops the remaining ones after earlier files have already been written.
        println("🚀 Starting the generateEventClasses task...")
        val gson = Gson()

        try {
            val jsonContent = fetchEventsFromApi(apiKey.get())
            val definitions = parseDefinitions(jsonContent, gson)

            definitions.forEach { definitionElement ->
                val definition = definitionElement.asJsonObject
                val className = formatClassName(getValidatedField(definition, "name"))
                val classBuilder = createClassBuilder(className, definition)

                // Scalar fields are added first and the nested Properties object second, so
                // constants precede the nested type inside the generated object.
                generateProperties(definition, classBuilder)
                generateNestedProperties(definition, classBuilder)

                writeClassToFile(className, classBuilder)
            }

            println("✅ Event classes generated successfully!")
        } catch (e: Exception) {
            println("❌ Error generating classes: ${e.message}")
            // Rethrowing after logging makes the Gradle build fail instead of finishing with
            // missing classes.
            throw e
        }
    }

    private fun fetchEventsFromApi(apiKey: String): String {
        val url = URL(apiUrl.get())
        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("X-TS-API-KEY", apiKey)
        // Compression is only requested, so the stream is unwrapped only when the response
        // actually reports gzip encoding.
        connection.setRequestProperty("Accept-Encoding", "gzip")

        return try {
            val inputStream = if ("gzip" == connection.contentEncoding) {
                GZIPInputStream(connection.inputStream)
            } else {
                connection.inputStream
            }
            // use closes the reader and the underlying connection stream even when reading throws.
            val jsonContent = inputStream.bufferedReader().use { it.readText() }
            println("🔍 API Response:\n$jsonContent")
            jsonContent
        } catch (e: Exception) {
            // Any connection, HTTP or decoding failure is turned into an IllegalArgumentException
            // that carries only the original message.
            throw IllegalArgumentException("Failed to fetch events from API: ${e.message}")
        }
    }

    private fun parseDefinitions(jsonContent: String, gson: Gson): List<JsonElement> {
        // The expected shape is {"data": {"definitions": [...]}}; a missing data or definitions
        // key yields null through the safe calls and reaches the elvis throw.
        val rootElement = gson.fromJson(jsonContent, JsonElement::class.java).asJsonObject
        return rootElement["data"]?.asJsonObject?.get("definitions")?.asJsonArray?.toList()
            ?: throw IllegalArgumentException("Definitions array is missing or invalid.")
    }

    private fun createClassBuilder(className: String, definition: JsonElement): TypeSpec.Builder {
        // objectBuilder produces a Kotlin object, so the generated constants are accessed as
        // ClassName.FIELD without an instance.
        return TypeSpec.objectBuilder(className)
            .addKdoc("Generated class for ${getValidatedField(definition, "name")}")
    }

    private fun generateProperties(definition: JsonElement, classBuilder: TypeSpec.Builder) {
        // Each key is uppercased into a constant name, for example display_name becomes
        // DISPLAY_NAME. Objects, arrays other than tags, and JSON nulls fall through both branches
        // and are skipped, so the properties array is left to generateNestedProperties.
        definition.asJsonObject.entrySet().forEach { (key, value) ->
            if (key == "tags" && value.isJsonArray) {
                val tags = value.asJsonArray.map { it.asString }
                // One %S per tag quotes each value, so tags ["a","b"] give TAGS = listOf("a",
                // "b"), and an empty array gives listOf().
                classBuilder.addProperty(
                    PropertySpec.builder(key.uppercase(), List::class.asClassName().parameterizedBy(String::class.asClassName()))
                        .initializer("listOf(${tags.joinToString(", ") { "%S" }})", *tags.toTypedArray())
                        .build()
                )
            } else if (value.isJsonPrimitive) {
                // Timestamps are forced to String so they are quoted even when the JSON holds them
                // as numbers.
                val type = if (key == "created_at" || key == "updated_at") {
                    String::class.asClassName()
                } else {
                    getKotlinType(value)
                }

                classBuilder.addProperty(
                    PropertySpec.builder(key.uppercase(), type)
                        .initializer(
                            if (type == String::class.asClassName()) "%S" else "%L",
                            value.asString
                        )
                        .addModifiers(KModifier.CONST)
                        .build()
                )
            }
        }
    }

    private fun generateNestedProperties(definition: JsonElement, classBuilder: TypeSpec.Builder) {
        // An absent key and an explicit JSON null are both treated as having no properties, and
        // then no Properties object is added.
        if (definition.asJsonObject.has("properties") && !definition.asJsonObject["properties"].isJsonNull) {
            val properties = definition.asJsonObject["properties"].asJsonArray
            val propertiesClassBuilder = TypeSpec.objectBuilder("Properties")
                .addKdoc("Properties for ${getValidatedField(definition, "name")}")

            properties.forEach { property ->
                val propertyName = getValidatedField(property, "name").uppercase()
                // Every property needs a non-null name, otherwise getValidatedField throws; the
                // name becomes both the uppercased constant name and its quoted value, so screen
                // gives SCREEN = "screen".
                propertiesClassBuilder.addProperty(
                    PropertySpec.builder(propertyName, String::class.asClassName())
                        .initializer("%S", getValidatedField(property, "name"))
                        .addModifiers(KModifier.CONST)
                        .build()
                )

                if (property.asJsonObject.has("sub_properties") && !property.asJsonObject["sub_properties"].isJsonNull) {
                    generateSubProperties(property, propertiesClassBuilder)
                }
            }

            classBuilder.addType(propertiesClassBuilder.build())
        }
    }

    private fun generateSubProperties(property: JsonElement, propertiesClassBuilder: TypeSpec.Builder) {
        val subProperties = property.asJsonObject["sub_properties"].asJsonArray
        // The name with SubProperty appended is passed through formatClassName, so device_type
        // becomes DeviceTypeSubProperty, nested inside Properties.
        val subPropertiesClassBuilder = TypeSpec.objectBuilder(formatClassName(getValidatedField(property, "name") + "SubProperty"))
            .addKdoc("Sub-properties for ${getValidatedField(property, "name")}")

        subProperties.forEach { subProperty ->
            val subPropertyName = getValidatedField(subProperty, "name").uppercase()
            subPropertiesClassBuilder.addProperty(
                PropertySpec.builder(subPropertyName, String::class.asClassName())
                    .initializer("%S", subProperty.asJsonObject["name"].asString)
                    .addModifiers(KModifier.CONST)
                    .build()
            )
        }

        propertiesClassBuilder.addType(subPropertiesClassBuilder.build())
    }

    private fun writeClassToFile(className: String, classBuilder: TypeSpec.Builder) {
        val basePath = outputDir.get().absoluteFile
        val sourceRoots = listOf("java", "kotlin")

        // Detect the correct package name from outputDir
        val packageParts = mutableListOf("events") // Ensure "events" is included
        var currentDir: File? = basePath

        // Walking upward from /p/src/main/kotlin/com/app collects app and com in front of events,
        // stops at kotlin, and gives the package com.app.events.
        while (currentDir != null && currentDir.name !in sourceRoots) {
            packageParts.add(0, currentDir.name) // Insert at the beginning
            currentDir = currentDir.parentFile
        }

        // Reaching the filesystem root without meeting a directory named java or kotlin leaves
        // currentDir null.
        if (currentDir == null) {
            throw IllegalArgumentException("❌ outputDir must be inside a Java or Kotlin source folder")
        }

        val sourceRoot = currentDir
        val fullPackageName = packageParts.joinToString(".")

        println("📦 Generating $className.kt in package: $fullPackageName")
        println("📂 Output base dir: ${sourceRoot.absolutePath}")

        val fileSpec = FileSpec.builder(fullPackageName, className)
            .addType(classBuilder.build())
            .build()

        // KotlinPoet creates the package directories under the source root, so the file ends up at
        // kotlin/com/app/events/ClassName.kt.
        fileSpec.writeTo(sourceRoot)
    }



    private fun getValidatedField(jsonElement: JsonElement, fieldName: String): String {
        // The value must be present and non-null, and asString turns numbers and booleans into
        // their text.
        return if (jsonElement.asJsonObject.has(fieldName) && !jsonElement.asJsonObject[fieldName].isJsonNull) {
            jsonElement.asJsonObject[fieldName].asString
        } else {
            throw IllegalArgumentException("Missing or null field: `$fieldName`. Please fix it in the dashboard.")
        }
    }

    /**
     * Only primitive values reach this from generateProperties; booleans map to Boolean, and
     * numbers are split into Double, Int or String by their text.
     */
    private fun getKotlinType(jsonElement: JsonElement): ClassName {
        return when {
            jsonElement.isJsonPrimitive -> {
                val primitive = jsonElement.asJsonPrimitive
                when {
                    primitive.isString -> ClassName("kotlin", "String")
                    primitive.isNumber -> {
                        val stringValue = primitive.asNumber.toString()
                        when {
                            stringValue.contains(".") || stringValue.contains("e", ignoreCase = true) -> ClassName("kotlin", "Double")
                            // Gson keeps the number's text, so a decimal point or an exponent
                            // selects Double; "3000000000" exceeds Int.MAX_VALUE (2147483647) and
                            // becomes a String, which the %S initializer then quotes.
                            stringValue.toLongOrNull() != null -> {
                                // Values outside the Int range are emitted as strings
                                if (stringValue.toLong() !in Int.MIN_VALUE..Int.MAX_VALUE) ClassName("kotlin", "String") else ClassName("kotlin", "Int")
                            }
                            else -> ClassName("kotlin", "String")
                        }
                    }
                    primitive.isBoolean -> ClassName("kotlin", "Boolean")
                    else -> ClassName("kotlin", "Any")
                }
            }
            else -> ClassName("kotlin", "Any")
        }
    }

    private fun formatClassName(name: String): String {
        // Each underscore-separated part gets its first letter capitalized and the parts are
        // joined, so user_signed_up becomes UserSignedUp, while letters already inside a part keep
        // their case.
        return name.split("_").joinToString("") { it.replaceFirstChar { char -> char.uppercaseChar() } }
    }
}
