package livedata

import androidx.lifecycle.MutableLiveData

/** Live data for the editor's events. */
class EventLiveData<T> : MutableLiveData<T>()
