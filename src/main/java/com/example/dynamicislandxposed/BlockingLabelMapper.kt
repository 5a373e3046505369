/*
 * Function object that maps a row residency rule to its label text.
 */
package com.example.dynamicislandxposed

object BlockingLabelMapper : (MediaIslandView.RowResidencyRule) -> CharSequence {
    override fun invoke(rule: MediaIslandView.RowResidencyRule): CharSequence = rule.label
}
