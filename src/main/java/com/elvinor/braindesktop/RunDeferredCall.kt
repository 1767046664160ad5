/*
 * Holds twenty arguments fixed at construction and, when run, passes them in the same order to
 * TaskbarService.runDeferred, so that call can be handed around as a Runnable.
 */
package com.elvinor.braindesktop

class RunDeferredCall(
    val firstFlag: Boolean,
    val service: TaskbarService,
    val firstList: List<*>,
    val secondList: List<*>,
    val thirdList: List<*>,
    val firstText: String,
    val secondText: String,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val thirdText: String,
    val fourthText: String,
    val fifthText: String,
    val firstSet: Set<*>,
    val fourthList: List<*>,
    val secondSet: Set<*>,
    val fifthFlag: Boolean,
    val fifthList: List<*>,
    val sixthList: List<*>,
    val thirdSet: Set<*>
) : Runnable {
    override fun run() {
        // Arguments match by position only; many share a type, so a swapped pair would still
        // compile.
        TaskbarService.runDeferred(firstFlag, service, firstList, secondList, thirdList, firstText, secondText, secondFlag, thirdFlag, fourthFlag, thirdText, fourthText, fifthText, firstSet, fourthList, secondSet, fifthFlag, fifthList, sixthList, thirdSet)
    }
}
