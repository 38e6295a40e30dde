/*
 * Stand-ins for androidx.lifecycle's shrunk names used by the copies in R/: A_2.a_2 =
 * ViewModelProvider.Factory (a = create from a class, b = create with creation extras), v_2 = the
 * initializer function that builds a ViewModel from creation extras.
 */
package androidx.lifecycle

class A_2 {
    interface a_2 {
        fun <T : ViewModel> a(modelClass: Class<T>): T
        fun <T : ViewModel> b(modelClass: Class<T>, extras: R.CreationExtras): T
    }
}

fun interface v_2 {
    fun invoke(extras: R.CreationExtras): Any?
}
