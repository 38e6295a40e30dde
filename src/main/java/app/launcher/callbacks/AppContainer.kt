/*
 * Builds and holds the launcher's app-wide services from one application context, and wires each
 * one to the stores and helpers it needs. A few members (preferences, itemRepository,
 * settingsWriter, iconCache) are created eagerly during construction, in declaration order. The
 * rest are synchronized lazy properties built on first read. A lazy may therefore depend on one
 * declared further down, as desktopLayoutStore does on deviceInfo, and creation follows first access
 * rather than source order. Callers read the properties directly, and each lazy yields one shared
 * instance per container.
 */
package app.launcher.callbacks

import android.content.Context
import app.background.ThemeDispatchLambda
import app.boost.BoostManager
import app.boost.BoostSession
import app.boot.HomeRegistry
import app.cleanup.RestartScheduler
import app.desktop.DesktopHomeSync
import app.desktop.DesktopKeymapSync
import app.desktop.DesktopStateStoreImpl
import app.desktop.DesktopRefresher
import app.desktop.DesktopSubScreenSync
import app.desktop.MarqueeSyncManager
import app.device.DeviceAppCommandCoordinator
import app.device.DeviceAppReporter
import app.device.DeviceRegistrar
import app.device.identity.DeviceIdentityManager
import app.filebrowser.LauncherActionRunner
import app.iconloader.AppLauncher
import app.iconloader.BlockedAppsRefresher
import app.iconloader.IconLoader
import app.iconloader.PinManager
import app.iconloader.SettingsLauncher
import app.launcher.AppRepository
import app.launcher.DesktopConfigStore
import app.lockscreen.DeviceLockController
import app.memory.DeviceCleaner
import app.network.ApiClient
import app.upgrade.AppUpgradeCoordinator
import app.wifi.connection.NetworkProbeService
import app.wifi.connection.RetryScheduler
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager
import modules.HotModules
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.platform.boot.SystemTriggerMonitor
import net.pelnemex.ClockAdjuster
import net.pelnemex.ServerTimeSync
import weather.ChinaCityCatalog
import weather.WeatherCitySync
import weather.WeatherRepository2
import weather.WeatherRepository3
import weather.WeatherStore
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Supplier

/**
 * 提供应用级的核心仓储和服务
 */
class AppContainer(application: LauncherApplication) {

    /**
     * Subdirectory of the app cache directory that iconCache uses for its files.
     */
    companion object {
        private const val ICON_CACHE_DIR = "app_icon_cache"
    }

    /**
     * Application-level context passed to every service, so none of them is tied to an activity's
     * lifetime.
     */
    val appContext: Context = application.applicationContext

    /**
     * Initializers and init blocks run in declaration order, so appContext is already set here.
     * The catalog gets its static context during construction, before any lazy member such as
     * deviceInfo can be built.
     */
    init {
        ChinaCityCatalog.appContext = appContext.applicationContext
    }

    /**
     * Eager because settingsWriter, also eager, takes it as a constructor argument and must find
     * it already assigned.
     */
    val preferences = DesktopConfigStore(appContext)

    val itemRepository = DeviceIdentityManager(appContext)

    /**
     * With SYNCHRONIZED, the first thread to read builds the client under a lock, and concurrent
     * readers wait and receive the same instance; desktopLayoutStore, folderStore,
     * bootStartupTrigger and appUpdater all share it.
     */
    val desktopRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ApiClient(appContext, preferences)
    }

    val settingsWriter = ClockAdjuster(preferences)

    val updateScheduler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ServerTimeSync(appContext, desktopRepository, settingsWriter)
    }

    /** Reports the installed apps of this device to the backend. */
    val deviceReporter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DeviceAppReporter(appContext, itemRepository, desktopRepository)
    }

    /**
     * Kept as an explicit Lazy behind a getter, so every read of widgetRegistry returns the single
     * registrar and builds it only on first use.
     */
    private val widgetRegistryHolder: Lazy<DeviceRegistrar> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DeviceRegistrar(itemRepository, desktopRepository)
    }
    val widgetRegistry: DeviceRegistrar get() = widgetRegistryHolder.value

    /** Runs the server's remote install and uninstall commands for this device. */
    internal val appCommands by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DeviceAppCommandCoordinator(appContext, itemRepository, desktopRepository, settingsCache, deviceReporter)
    }
    /**
     * Built eagerly over the package manager and the cacheDir/app_icon_cache directory;
     * settingsCache and the desktop refresher use this same instance.
     */
    val iconCache: IconLoader = IconLoader(
        appContext.packageManager,
        File(appContext.cacheDir, ICON_CACHE_DIR)
    )

    val workspaceRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HomeRegistry(appContext)
    }

    /**
     * Reading this first forces iconProvider to be built if it has not been yet.
     */
    internal val settingsCache by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AppRepository(appContext, iconCache, preferences.getBlockedPackages())
    }

    /**
     * First read builds any of its seven dependencies that do not exist yet, including
     * statsReporter and widgetRegistry.
     */
    internal val backgroundTasks by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DeviceCleaner(appContext, desktopRepository, preferences)
    }

    /** Frees memory by stopping background apps. */
    val appListStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        BoostManager(appContext)
    }

    /** The boost that follows an app launch; callers read it through its Lazy. */
    val shortcutStore = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        BoostSession(appContext, preferences, appListStore)
    }

    /**
     * Shared by settingsCache, backgroundTasks, appListStore, shortcutStore, dockRepository,
     * desktopLayoutStore and folderStore.
     */
    val iconProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AppLauncher(appContext) { pkg -> ThemeDispatchLambda(2, this).invoke(pkg) }
    }

    /**
     * packageLoader is declared below; lazy access makes that legal, and getWorker() is called
     * once, when this observer is first built.
     */
    val packageObserver by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SettingsLauncher(appContext)
    }
    val packageLoader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PinManager(preferences)
    }

    /** The stored weather; callers read it through its Lazy. */
    val screenState = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        WeatherStore(preferences)
    }

    val deviceInfo by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        WeatherRepository2(
            preferences, screenState.value,
            WeatherRepository3(desktopRepository, screenState.value, preferences, settingsWriter),
            WeatherCitySync(appContext, desktopRepository, preferences)
        ).also { screenState.value.observers.add(LauncherActionRunner(this, 1, it)) }
    }

    val dockRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DesktopStateStoreImpl(preferences)
    }

    val launchQueue by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DeviceLockController(appContext, desktopRepository)
    }

    val desktopLayoutStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DesktopHomeSync(
            appContext, desktopRepository, preferences, dockRepository, deviceInfo,
            { !launchQueue.lockVisible }, { itemRepository.isActivated() }
        )
    }

    val folderStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        MarqueeSyncManager(desktopRepository, iconProvider, preferences, dockRepository)
    }

    val widgetStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DesktopSubScreenSync(appContext, desktopRepository, preferences)
    }

    val bootStartupTrigger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The registrar is passed as a lambda, so building the refresher does not build
        // widgetRegistry; that happens only when the lambda is invoked.
        DesktopRefresher(
            appContext, deviceInfo, blockedAppsSync, desktopLayoutStore, folderStore, iconCache, widgetStore, keyMapStore
        )
    }

    /**
     * First read builds four stores and everything they depend on, in one chain.
     */
    /** The remote-key keymap, synced with the desktop. */
    val keyMapStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DesktopKeymapSync(appContext, desktopRepository, preferences)
    }

    /** The packages hidden from the app list for this install channel. */
    val blockedAppsSync by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        BlockedAppsRefresher(
            desktopRepository, settingsCache, preferences,
            appContext.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
                .getString("install_channel", null)?.trim()?.takeIf { it.isNotEmpty() } ?: "default"
        )
    }

    internal val networkInfoSync by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        NetworkProbeService(desktopRepository, preferences)
    }

    /** The start-up and stop sequence of the background services; building it starts nothing. */
    internal val startupService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        StartupUseCase(
            appContext, preferences, widgetRegistry, updateScheduler, networkInfoSync, deviceInfo, blockedAppsSync,
            desktopLayoutStore, folderStore, HotModules(appContext), itemRepository, widgetStore, keyMapStore,
            statsReporter, notificationHelper, appUpdater
        )
    }

    val systemTriggerMonitor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SystemTriggerMonitor(appContext)
    }

    val notificationHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RestartScheduler(appContext, desktopRepository, preferences, itemRepository, null)
    }

    internal val appUpdater by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RetryScheduler(appContext, desktopRepository)
    }

    val statsReporter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AppUpgradeCoordinator(appContext, desktopRepository, ApkDownloadManager(appContext))
    }

    /**
     * The boot cover's start-up state for the process: the cover is offered until the first boot
     * reveal ends, and the home is ready once the desktop config has loaded or its wait ran out.
     */
    val startupFlags by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { StartupFlags(desktopLayoutStore) }

    class StartupFlags(homeSync: DesktopHomeSync) {
        val bootCoverEnabled = AtomicBoolean(true)
        val homeReady = Supplier { homeSync.configLoaded.get() || homeSync.waitExpired.get() }
    }

    /** The weather repository under its other name. */
    val clockCache get() = deviceInfo

}
