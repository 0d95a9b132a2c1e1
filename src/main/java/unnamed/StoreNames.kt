package unnamed

// Other names callers use for the stores.
typealias FileStore = FileSettingsStore
typealias TeapotStore = FileSettingsStore
typealias SettingsStore = FileSettingsStore
typealias ServerStore = FileSettingsStore
typealias ProfileStore = FileSettingsStore
typealias OpenPreference = Preferences
typealias AppPreferences = Preferences
typealias AppSettings = Preferences
typealias SlugColorPreference = ColorProfileStore
typealias GatewayStore = GatewayHolder
typealias ValuePair<A, B> = Pair<A, B>
