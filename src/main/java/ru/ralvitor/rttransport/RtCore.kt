/*
 * Holds the process-wide transport core, a lazily created singleton that builds USB, Bluetooth,
 * NFC and SPI device managers on initialization and tears them down on finalization. It also
 * forwards reader events from one shared reader manager to registered observers. Callers either
 * drive it by hand (initialize/finalize, NFC foreground dispatch, handleNfcIntent) or call
 * attachToLifecycle, which registers a process lifecycle observer and, optionally, NFC activity
 * callbacks. While attached, the manual entry points refuse and return false, and the do* variants
 * they delegate to have no such guard. The public entry points lock the object's monitor, and
 * close ends the object's use and clears the singleton.
 */
package ru.ralvitor.rttransport

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter

import androidx.lifecycle.ProcessLifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import ru.ralvitor.rtcore.RtMaintenance
import ru.ralvitor.rtcore.bluetooth.device.BtBondedDeviceManager
import ru.ralvitor.rtcore.network.NetworkServer
import ru.ralvitor.rtcore.network.api.Parameters
import ru.ralvitor.rtcore.nfc.NfcPcscReaderManager
import ru.ralvitor.rtcore.nfc.getNfcAdapter
import ru.ralvitor.rtcore.reader.AllPcscReaderManager
import ru.ralvitor.rtcore.reader.AllPcscReaderManagerImpl
import ru.ralvitor.rtcore.spi.device.SpiDeviceManager
import ru.ralvitor.rtcore.usb.UsbDeviceManager
import ru.ralvitor.rtcore.utils.ContextCloseable
import ru.ralvitor.shared.utility.Logger

/**
 * The private constructor leaves the companion's lazy getter as the only place an object is
 * created.
 */
class RtCore private constructor() : AbstractRtTransport(), ContextCloseable {
    /**
     * Maps each observer to the adapter listener that wraps it, so the same listener object can
     * later be removed from the reader manager; insertion order fixes the order in which close
     * removes them.
     */
    private val pcscReaderObservers =
        LinkedHashMap<RtTransport.PcscReaderObserver, AllPcscReaderManager.Listener>()
    private var _allPcscReaderManager: AllPcscReaderManagerImpl? = AllPcscReaderManagerImpl()
    /**
     * Non-null from construction until close; after close this accessor fails its !! check, so a
     * closed object must not be used again.
     */
    internal val allPcscReaderManager: AllPcscReaderManagerImpl
        get() = _allPcscReaderManager!!
    /**
     * Passed to the NFC manager when intents are handled; cancelling it in doFinalize cancels
     * whatever was launched in it.
     */
    internal var mainScope: CoroutineScope? = null
    private var isRalvitorInitialized = false
    /**
     * One flag for the whole object, not per activity: after dispatch is enabled for activity A,
     * enabling it for activity B returns false until dispatch is disabled.
     */
    private var isNfcForegroundDispatchEnabled = false
    /**
     * Non-null means attachToLifecycle is in effect; it blocks manual initialize and finalize, and
     * a non-null NFC callbacks part also blocks the manual NFC methods.
     */
    private var lifecycleAutoApiData: LifecycleAutoApiData? = null
    /**
     * Each manager stays null unless its interface block in doInitialize assigned it; doFinalize
     * closes and nulls all four.
     */
    internal var usbDeviceManager: UsbDeviceManager? = null
    internal var btBondedDeviceManager: BtBondedDeviceManager? = null
    internal var spiDeviceManager: SpiDeviceManager? = null
    internal var nfcReaderManager: NfcPcscReaderManager? = null

    /**
     * Built during construction and reads allPcscReaderManager, so it depends on
     * _allPcscReaderManager being declared and initialized above it.
     */
    val maintenance: RtMaintenance =
        RtMaintenance(NetworkServer(Parameters(allPcscReaderManager)))

    @Synchronized
    override fun initialize(context: Context, initParameters: InitParameters): Boolean {
        // Refused while attached; detachFromLifecycle clears the attached state and makes this
        // path usable again.
        if (lifecycleAutoApiData != null) {
            Logger.e(RtCore::class.qualifiedName) {
                "Manual initialization is not allowed: `attachToLifecycle` has been called"
            }
            return false
        }

        return doInitialize(context, initParameters)
    }

    override fun doInitialize(context: Context, initParameters: InitParameters): Boolean {
        synchronized(this) {
            if (!isRalvitorInitialized) {
                Logger.d(RtCore::class.qualifiedName) { "Initializing with $initParameters" }

                try {
                    // Created before the interface initializers, so mainScope is non-null whenever
                    // isRalvitorInitialized is true.
                    mainScope = MainScope()
                    withInterfaceEnabled(initParameters, TokenInterface.USB) {
                        usbDeviceManager = context.usbInitializer(this)
                    }
                    withInterfaceEnabled(initParameters, TokenInterface.BLUETOOTH) {
                        btBondedDeviceManager = context.bluetoothInitializer(this)
                    }
                    withInterfaceEnabled(initParameters, TokenInterface.NFC) {
                        nfcReaderManager = context.nfcInitializer(this)
                    }
                    withInterfaceEnabled(initParameters, TokenInterface.SPI) {
                        spiDeviceManager = context.spiInitializer(this)
                    }

                    // Not treated as failure: initialization still returns true, e.g. when no
                    // interface block assigns a manager, and only an error is logged.
                    if (usbDeviceManager == null && nfcReaderManager == null
                        && btBondedDeviceManager == null && spiDeviceManager == null
                    ) {
                        Logger.e(InitParameters::class.qualifiedName) {
                            "Ralvitor will not be available via any physical interface"
                        }
                    }
                } catch (ex: Throwable) {
                    Logger.e(RtCore::class.qualifiedName) { "Initialize is failed. ${ex.message}" }
                    ex.printStackTrace()
                    // Releases whatever managers were created before the failure;
                    // isRalvitorInitialized stays false.
                    doFinalize(context)
                    return false
                }
                // Set only after every initializer block finished without throwing.
                isRalvitorInitialized = true
                return true
            }
            Logger.d(RtCore::class.qualifiedName) { "Already initialized" }
        }
        return false
    }

    @Synchronized
    override fun finalize(context: Context): Boolean {
        // Same rule as initialize: while attached, teardown goes through detachFromLifecycle or
        // close.
        if (lifecycleAutoApiData != null) {
            Logger.e(RtCore::class.qualifiedName) {
                "Manual finalization is not allowed: automatic RtTransport management is enabled. Use `detachFromLifecycle` instead."
            }
            return false
        }

        // Returns true even when nothing was initialized, because doFinalize skips managers that
        // are null.
        doFinalize(context)
        return true
    }

    override fun attachToLifecycle(
        application: Application,
        useAutoNfcHandling: Boolean,
        initParameters: InitParameters
    ): Boolean {
        // A second attach returns false and leaves the first registration in place.
        synchronized(this) {
            if (lifecycleAutoApiData == null) {
                Logger.d(RtCore::class.qualifiedName) { "Attaching RtTransport to a process lifecycle" }

                val processLifecycleObserver =
                    RtTransportProcessLifecycleObserver(application, this, initParameters)
                ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)

                val nfcLifecycleCallbacks: RtTransportNfcLifecycleCallbacks?
                if (useAutoNfcHandling && initParameters.isTokenInterfaceEnabled(TokenInterface.NFC)) {
                    if (getNfcAdapter(application) != null) {
                        Logger.d(RtCore::class.qualifiedName) {
                            "Registering RtTransport NFC activity lifecycle callbacks"
                        }

                        nfcLifecycleCallbacks =
                            RtTransportNfcLifecycleCallbacks(application, this)
                        application.registerActivityLifecycleCallbacks(nfcLifecycleCallbacks)
                    } else {
                        // The device doesn't support NFC. Do not register NFC callbacks
                        nfcLifecycleCallbacks = null
                    }
                } else {
                    nfcLifecycleCallbacks = null
                }

                // Stored after registration; from here on, the guards in initialize, finalize and
                // the NFC methods see the attached state.
                lifecycleAutoApiData = LifecycleAutoApiData(
                    application,
                    processLifecycleObserver,
                    nfcLifecycleCallbacks
                )
                return true
            }
            Logger.e(RtCore::class.qualifiedName) {
                "attachToLifecycle has already been called for $application"
            }
        }
        return false
    }

    @Synchronized
    override fun detachFromLifecycle(application: Application): Boolean {
        // Local copy lets the null check smart-cast for the rest of the method.
        val lifecycleAutoApiData = lifecycleAutoApiData
        if (lifecycleAutoApiData == null) {
            Logger.e(RtCore::class.qualifiedName) {
                "attachToLifecycle was not called for $application"
            }
            return false
        }

        ProcessLifecycleOwner.get().lifecycle.removeObserver(
            lifecycleAutoApiData.processLifecycleObserver
        )

        // Present only if attachToLifecycle registered NFC callbacks.
        lifecycleAutoApiData.nfcLifecycleCallbacks?.let {
            application.unregisterActivityLifecycleCallbacks(it)
        }

        // Cleared before doFinalize, so manual initialize is accepted again afterwards.
        this.lifecycleAutoApiData = null

        doFinalize(application.applicationContext)
        return true
    }

    @Synchronized
    override fun doFinalize(context: Context) {
        // Each manager is closed, then nulled, so a second doFinalize finds nothing left to close.
        nfcReaderManager?.safeClose(context)
        nfcReaderManager = null

        spiDeviceManager?.safeClose(context)
        spiDeviceManager = null

        btBondedDeviceManager?.safeClose(context)
        btBondedDeviceManager = null

        usbDeviceManager?.safeClose(context)
        usbDeviceManager = null

        // Ignoring exception in a method for consumers
        kotlin.runCatching { mainScope?.cancel() }
        mainScope = null

        // Both flags are reset so a later doInitialize starts over and dispatch counts as off; the
        // NfcAdapter itself is not called here.
        isRalvitorInitialized = false
        isNfcForegroundDispatchEnabled = false
    }

    @Synchronized
    override fun close(context: Context) {
        // Detaching already runs doFinalize, so exactly one of the two teardown paths runs.
        val lifecycleAutoApiData = lifecycleAutoApiData

        if (lifecycleAutoApiData != null) {
            detachFromLifecycle(lifecycleAutoApiData.application)
        } else {
            doFinalize(context)
        }
        maintenance.safeClose(context)
        // Each stored adapter listener is removed from the reader manager before the map is
        // emptied.
        pcscReaderObservers.values.forEach { observer ->
            this.allPcscReaderManager.removeListener(observer)
        }
        pcscReaderObservers.clear()
        _allPcscReaderManager = null
        // Clears the singleton; the next instance access constructs a new RtCore with its own
        // reader manager and maintenance.
        _instance = null
    }

    @Synchronized
    override fun addPcscReaderObserver(observer: RtTransport.PcscReaderObserver): Boolean {
        // Forwards reader events of the common reader manager to the observer
        val listener = object : AllPcscReaderManager.Listener {
            override fun onReaderAdded(reader: RtTransport.PcscReader) = observer.onReaderAdded(reader)

            override fun onReaderRemoved(reader: RtTransport.PcscReader) = observer.onReaderRemoved(reader)
        }
        // putIfAbsent returns null only for an observer not yet in the map; adding the same
        // observer twice returns false and adds no second listener. Otherwise the result is
        // whatever addListener returns.
        return if (pcscReaderObservers.putIfAbsent(observer, listener) == null)
            allPcscReaderManager.addListener(listener)
        else
            false
    }

    @Synchronized
    override fun removePcscReaderObserver(observer: RtTransport.PcscReaderObserver) {
        // For an unknown observer, remove returns null and nothing else happens.
        pcscReaderObservers.remove(observer)?.let { allPcscReaderManager.removeListener(it) }
    }

    /**
     * The same filters and tech lists that doEnableNfcForegroundDispatch passes to
     * enableForegroundDispatch, for callers that set up dispatch themselves.
     */
    override fun getNfcIntentFilters(): Array<out IntentFilter> =
        NFC_FOREGROUND_DISPATCH_FILTERS

    override fun getNfcTagTechLists(): Array<Array<String>> =
        NFC_TECH_LISTS

    @Synchronized
    override fun enableNfcForegroundDispatch(
        activity: Activity
    ): Boolean {
        // Refused when attachToLifecycle registered NFC callbacks.
        if (lifecycleAutoApiData?.nfcLifecycleCallbacks != null) {
            Logger.e(RtCore::class.qualifiedName) {
                "Cannot enable NFC foreground dispatch for $activity, " +
                        "cause auto NFC handling was enabled"
            }
            return false
        }
        return doEnableNfcForegroundDispatch(activity)
    }

    /**
     * Takes no lock of its own; the public wrapper holds it. Checks run in order (initialized, not
     * already enabled, NFC manager present), and the first one that fails returns false.
     */
    override fun doEnableNfcForegroundDispatch(activity: Activity): Boolean {
        if (!isRalvitorInitialized) {
            Logger.e(RtCore::class.qualifiedName) {
                "Cannot enable NFC foreground dispatch for $activity, not initialized"
            }
            return false
        }

        if (isNfcForegroundDispatchEnabled) {
            Logger.e(RtCore::class.qualifiedName) {
                "NFC foreground dispatch for $activity is already enabled"
            }
            return false
        }

        if (nfcReaderManager == null) {
            Logger.e(RtCore::class.qualifiedName) {
                "NFC adapter isn't available on this device or NFC isn't found in " +
                        "${InitParameters::class.simpleName}"
            }
            return false
        }

        // Targets the activity's own class with SINGLE_TOP, so a tag seen while that activity is
        // on top reaches the existing instance through onNewIntent instead of starting a new one;
        // the request code is 0.
        val pendingIntent = PendingIntent.getActivity(
            activity, 0,
            Intent(activity, activity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PENDING_INTENT_FLAGS
        )

        NfcAdapter.getDefaultAdapter(activity).enableForegroundDispatch(
            activity, pendingIntent,
            NFC_FOREGROUND_DISPATCH_FILTERS, NFC_TECH_LISTS
        )
        // Set only after enableForegroundDispatch returned; if that call throws, the flag stays
        // false.
        isNfcForegroundDispatchEnabled = true
        return true
    }

    @Synchronized
    override fun disableNfcForegroundDispatch(
        activity: Activity
    ): Boolean {
        if (lifecycleAutoApiData?.nfcLifecycleCallbacks != null) {
            Logger.e(RtCore::class.qualifiedName) {
                "Cannot disable NFC foreground dispatch for $activity, " +
                        "cause auto NFC handling was enabled"
            }
            return false
        }
        return doDisableNfcForegroundDispatch(activity)
    }

    /**
     * Mirrors doEnableNfcForegroundDispatch; because the flag is shared, disabling through any
     * activity clears it.
     */
    override fun doDisableNfcForegroundDispatch(activity: Activity): Boolean {
        if (!isRalvitorInitialized) {
            Logger.e(RtCore::class.qualifiedName) {
                "Cannot disable NFC foreground dispatch for $activity, not initialized"
            }
            return false
        }

        if (!isNfcForegroundDispatchEnabled) {
            Logger.e(RtCore::class.qualifiedName) {
                "NFC foreground dispatch for $activity is not enabled. Nothing to do"
            }
            return false
        }

        if (nfcReaderManager == null) {
            Logger.e(RtCore::class.qualifiedName) {
                "NFC adapter isn't available on this device or NFC was not found in " +
                        "${InitParameters::class.simpleName}"
            }
            return false
        }

        NfcAdapter.getDefaultAdapter(activity).disableForegroundDispatch(activity)
        isNfcForegroundDispatchEnabled = false
        return true
    }

    @Synchronized
    override fun handleNfcIntent(intent: Intent): Boolean {
        // Refused while NFC activity callbacks are registered, matching the dispatch methods.
        if (lifecycleAutoApiData?.nfcLifecycleCallbacks != null) {
            Logger.e(RtCore::class.qualifiedName) {
                "NFC intent won't be handled, cause auto NFC handling was enabled"
            }
            return false
        }
        return doHandleNfcIntent(intent)
    }

    /**
     * Returns true once the intent is handed to the NFC manager, not when a tag has been read.
     */
    override fun doHandleNfcIntent(intent: Intent): Boolean {
        if (!isRalvitorInitialized) {
            Logger.e(RtCore::class.qualifiedName) { "Cannot handle $intent, not initialized" }
            return false
        }

        // Local copy lets the null check smart-cast.
        val nfcReaderManager = nfcReaderManager
        if (nfcReaderManager == null) {
            Logger.e(RtCore::class.qualifiedName) {
                "NFC adapter isn't available on this device or NFC was not found in " +
                        "${InitParameters::class.simpleName}"
            }
            return false
        }

        // Safe to assert because mainScope is non-null while isRalvitorInitialized is true.
        nfcReaderManager.handleNfcIntent(mainScope!!, intent)
        return true
    }

    companion object {
        // Lazily creates the singleton on first access
        private var _instance: RtCore? = null
            @Synchronized
            get() {
                if (field == null) {
                    field = RtCore()
                }
                return field
            }

        @JvmStatic
        val instance: RtCore
            get() = _instance!!
    }
}
