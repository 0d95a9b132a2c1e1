package unnamed

import androidx.lifecycle.MutableLiveData

// Another name callers use for a MutableLiveData.
typealias Callback<T> = MutableLiveData<T>
