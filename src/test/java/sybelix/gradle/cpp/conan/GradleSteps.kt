package sybelix.gradle.cpp.conan

import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Plays Gradle's part for the example and the tests: no Gradle distribution is served here, so
 * ProjectBuilder creates the project and each step below does what a Gradle build would.
 */
object GradleSteps {
    // Creates the project, runs its build.gradle and the afterEvaluate listeners, where the C++
    // plugins create their binaries and this plugin registers its tasks.
    fun configure(dir: File): Project {
        val project = ProjectBuilder.builder().withProjectDir(dir)
            .withGradleUserHomeDir(File(dir, "build/gradle-home")).build()
        project.apply(mapOf("from" to "build.gradle"))
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        return project
    }

    // Executes every TaskConan, then hands it to the afterTask action that the plugin registered.
    @Suppress("UNCHECKED_CAST")
    fun runConanTasks(project: Project): List<TaskConan> {
        val afterTask = project.plugins.getPlugin("sybelix.gradle.cpp.conan") as Action<Task>
        return project.tasks.withType(TaskConan::class.java).toList().onEach { task ->
            task.actions.forEach { it.execute(task) }
            afterTask.execute(task)
        }
    }
}
