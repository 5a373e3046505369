// Stand-in for the name AndroidX's AlertDialog is imported under in Ui.kt: the dialog that
// AlertDialog.Builder.create() returns.
package androidx.appcompat.app

typealias a_2 = android.app.AlertDialog
