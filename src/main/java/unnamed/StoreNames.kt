package unnamed

// Other names callers use for the stores.
typealias FileStore = FileSettingsStore
typealias TeapotStore = FileSettingsStore
typealias OpenPreference = Preferences
