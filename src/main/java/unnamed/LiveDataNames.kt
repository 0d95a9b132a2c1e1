package unnamed

import androidx.lifecycle.MutableLiveData

// Other names callers use for a MutableLiveData.
typealias Callback<T> = MutableLiveData<T>
typealias ObservableValue<T> = MutableLiveData<T>
