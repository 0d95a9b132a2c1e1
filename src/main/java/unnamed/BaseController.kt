package unnamed

import androidx.lifecycle.ViewModel

/** Base of the screens' controllers: a ViewModel that outlives configuration changes. */
abstract class BaseController : ViewModel()
