/*
 * Pairs a ViewModel class with the v_2 that MultiSourceHolder.b invokes to create it.
 */
package R

import androidx.lifecycle.ViewModel
import androidx.lifecycle.v_2

public class ViewModelInitializer<T : ViewModel>(
    public val modelClass: Class<T>,
    public val initializer: v_2,
)
