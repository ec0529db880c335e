/*
 * Hooks Conan tasks into Gradle's C++ plugins. When cpp-application, cpp-library or cpp-unit-test
 * is applied, each binary of its component gets a Context and a TaskConan. One TaskConan is made
 * per task name, and it becomes a dependency of the binary's compile task. Test suites get a
 * second, test-flavoured context per binary. A single afterTask listener sends each finished task
 * to the handler stored for it, which for Conan tasks calls configure().
 */
package sybelix.gradle.cpp.conan

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.AppliedPlugin
import org.gradle.language.cpp.CppApplication
import org.gradle.language.cpp.CppBinary
import org.gradle.language.cpp.CppComponent
import org.gradle.language.cpp.CppLibrary
import org.gradle.nativeplatform.test.cpp.CppTestSuite

internal class PluginImpl : Plugin<Project>, Action<Task> {
    private companion object {
        val plugins: Map<String, Class<out CppComponent>> = mapOf(
            "cpp-application" to CppApplication::class.java,
            "cpp-library" to CppLibrary::class.java,
            "cpp-unit-test" to CppTestSuite::class.java
        )
    }

    override fun apply(target: Project) {
        target.run {
            PluginImpl.plugins.forEach { (name, type) ->
                pluginManager.withPlugin(name, object : Action<AppliedPlugin> {
                    override fun execute(t: AppliedPlugin) =
                        configure(this@run, extensions.getByType(type))
                })
            }
        }
    }

    override fun execute(task: Task) {
        tasksHandler[task]?.invoke(task)
    }

    private fun configure(project: Project, component: CppComponent) {
        // One Config extension is shared by every C++ plugin on the project; it is created only
        // when absent.
        val conanConf = project.extensions.findByType(Config::class.java) ?:
                project.extensions.create(Config.NAME, Config::class.java)
        val isTest = component is CppTestSuite

        setExecuteHandler(project)
        component.binaries.configureEach(object : Action<CppBinary> {
            override fun execute(binary: CppBinary) {
                val context = Context.create(project, conanConf, binary, false)
                // A null context means this binary gets no Conan task.
                if (context != null) {
                    createTask(context)
                }
                if (isTest){
                    val testContext = Context.create(project, conanConf, binary, true)
                    if (testContext != null) {
                        createTask(testContext)
                    }
                }
            }
        })
    }

    internal fun createTask(context: Context){
        // Binaries whose contexts share a task name are added to the existing TaskConan instead of
        // registering a second task.
        val existingTask = context.project.tasks.findByName(context.taskName) as? TaskConan
        val task = existingTask?.apply { this += context.binary} ?:
        context.project.tasks.register(
            context.taskName, TaskConan::class.java, context)
            .get().apply {
                setAfterTaskAction(this) { configure() }
            }
        context.compileTask.dependsOn(task)
    }

    /**
     * Ensures the afterTask listener is added once per plugin instance, so execute runs once for
     * each finished task.
     */
    private var executeHandler = false
    private fun setExecuteHandler(project: Project) {
        if (!executeHandler){
            project.gradle.taskGraph.afterTask(this)
            executeHandler = true
        }
    }

    private fun setAfterTaskAction(task: Task, action: (Task)-> Unit){
        tasksHandler[task] = action
    }

    private val tasksHandler = linkedMapOf<Task, (Task)-> Unit>()
}
