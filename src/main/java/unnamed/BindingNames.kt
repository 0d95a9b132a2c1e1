package unnamed

// The other names the code uses for the layouts' binding classes.
typealias HomeBinding = ActivityHomeBinding
typealias SettingsPanelBinding = DrawerMainBinding
typealias m4 = ActivityPermissionBinding
typealias ItemMessageBinding = MessageItemBinding
typealias ItemAccordionBinding = ItemExpandableBinding
