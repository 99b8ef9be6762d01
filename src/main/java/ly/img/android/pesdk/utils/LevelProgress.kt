package ly.img.android.pesdk.utils

/**
 * Progress over nested levels: each step of a level is divided by the level below it. Setting a
 * level drops the progress of the levels below it.
 */
class LevelProgress {
    private val stepCounts = ArrayList<Long>()
    private val steps = ArrayList<Long>()

    @Synchronized
    fun setLevelProgress(level: Int, stepCount: Long, step: Long) {
        while (stepCounts.size > level) {
            stepCounts.removeAt(stepCounts.lastIndex)
            steps.removeAt(steps.lastIndex)
        }
        while (stepCounts.size < level) {
            stepCounts.add(1L)
            steps.add(0L)
        }
        stepCounts.add(stepCount)
        steps.add(step)
    }

    /** The combined progress from 0 to 1. */
    @Synchronized
    fun getProgressF(): Float {
        var progress = 0.0
        for (i in stepCounts.indices.reversed()) {
            progress = if (stepCounts[i] > 0) (steps[i] + progress) / stepCounts[i] else 0.0
        }
        return progress.coerceIn(0.0, 1.0).toFloat()
    }

    @Synchronized
    fun reset() {
        stepCounts.clear()
        steps.clear()
    }
}
