/*
 * Connects a multiscreen messaging backend to the listener in mListenerRef. It subscribes to push
 * channels on the m11 client and turns incoming messages into resync, EAS, voice or device
 * commands, while outgoing commands go out as "mscs" "write" collection requests. One instance
 * lives in the companion: instantiate builds it and its init block subscribes at once, release
 * drops the subscriptions, and resync rebuilds the instance when the edge manager's m11 client has
 * changed. Device presence is kept in step by comparing the server's device list with StbManager's
 * devices and emitting ByeBye and Hello payloads.
 */
package com.vallenex.android.multiscreen

import android.text.TextUtils

import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.backoffice.session.SessionDataManager
import com.vallenex.android.multiscreen.StbManager.ResyncCommand
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.SuspendCallable
import com.vallenex.m11.client.sdk.Serializer
import com.vallenex.m11.client.sdk.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
class MscsHttpCommunicator
/**
 * The constructor is private, so instances come only from the companion's instantiate.
 */
private constructor(private val sessionDataManager: SessionDataManager, private val edgeManager: ItvEdgeManager) : AbsMseCommunicator() {
    // The client is captured once. unsubscribe calls off on this same client, and resync compares
    // it with edgeManager.m11Client to tell whether the client has been replaced.
    private val m11Client = edgeManager.m11Client
    // These jobs are returned by on and are kept so that unsubscribe can pass each one back to off
    // for its channel.
    private var subscription: Job? = null
    private var subscriptionM11Changes: Job? = null
    private var subscriptionM11Messages: Job? = null

    // The promise is built lazily and then reused, and listDevices only pokes it. The callable
    // matches devices by deviceId. For example, if the server lists A and B and the client holds B
    // and C, then B counts as the same device, C gets a ByeBye and A gets a Hello.
    private val listDevicesPromise: Promise<Void> by lazy {
        edgeManager.network.makePromise<Void>(SuspendCallable.create {
            // This is an unchecked cast: the response must be a list of maps, or the cast fails
            // inside the callable.
            val serverDevices = (edgeManager.suspendRequestCollection("mscs", "list") as List<Map<String, Any?>>)
            val clientDevices = StbManager.getInstance().getAllDevicesFrom(MscsHttpCommunicator::class.java)
            val sameDevices = ArrayList<ItvScreenDevice>()
            val newDevices = ArrayList<Map<String, Any?>>()
            loop@ for (serverDevice in serverDevices) {
                for (clientDevice in clientDevices) {
                    // The match uses equals between the map value and identifier, so a deviceId of
                    // a different type never matches and that device is treated as new.
                    if (serverDevice["deviceId"] == clientDevice.identifier) { // same devices
                        sameDevices.add(clientDevice)
                        // Once a server device has matched, it skips to the next server device so
                        // it is not also added to newDevices.
                        continue@loop
                    }
                }
                newDevices.add(serverDevice)
            }
            // clientDevices includes devices need to remove
            clientDevices.removeAll(sameDevices)
            for (removeDevice in clientDevices) {
                val strCommand = getByeByePayload(removeDevice)
                // If no listener is set or the reference has been cleared, the payload is dropped.
                val step = mListenerRef?.get()
                step?.onCommandReceived(null, strCommand, MscsHttpCommunicator::class.java)
            }
            for (newDevice in newDevices) {
                val strCommand = getHelloPayload(newDevice)
                val step = mListenerRef?.get()
                step?.onCommandReceived(null, strCommand, MscsHttpCommunicator::class.java)
            }
            Promise.VOID
        }).apply {
            setAutoForget(true)
        }
    }

    init {
        // Subscriptions and the first device listing start as soon as the instance is constructed.
        startRegister()
    }

    private fun startRegister() {
        ItvLog.d(TAG, "startRegister()")
        // hasM10MSCS requires isM11 to be false, so this branch and the M11 branch below are
        // alternatives.
        if (hasM10MSCS()) {
            subscription = m11Client?.on("mscs") { _, rawServerCommand, _ ->
                // The registration code (350) is handled only once per batch.
                var registrationSuccess = false

                // For example, in a batch with codes [350, 200, 350], the first 350 and the 200
                // are dispatched and the second 350 is skipped.
                for (serverCommand in rawServerCommand as List<Map<String, Any?>>) {
                    /**
                     * @see [com.vallenex.android.multiscreen.MscsHttpCommunicator.onMessage]
                     */
                    val code = (serverCommand["code"] as Double).toInt()
                    if (code == SC_REGISTERED_350) {
                        if (registrationSuccess) {
                            continue
                        }
                        registrationSuccess = true
                    }
                    // Each command in the batch is handed to onMessage through its own
                    // launchWithCallback call on Dispatchers.Default.
                    m11Client?.launchWithCallback(Dispatchers.Default, null, "startRegister") {
                        onMessage(serverCommand, code)
                    }
                }
            }

            // An initial device sync runs right after subscribing, so devices registered earlier
            // are reported.
            listDevices()
        }
        if (ItvEdgeManager.isM11()) {
            subscriptionM11Changes = m11Client?.on("changes") onChange@{ _, data, _ ->
                val entity = Utils.getByKey(data, "entity")

                // Profile and User both map to ACCOUNT. An entity with no mapping leaves type
                // null, and nothing is sent.
                var type: ResyncCommand.Type? = null
                when (entity) {
                    "Bookmark" -> type = ResyncCommand.Type.BOOKMARKS
                    "Favorite" -> type = ResyncCommand.Type.VOD_FAVORITES
                    "Profile" -> type = ResyncCommand.Type.ACCOUNT
                    "Recording" -> type = ResyncCommand.Type.RECORDINGS
                    "RecordingSchedule" -> type = ResyncCommand.Type.RECORDING_SCHEDULES
                    "User" -> type = ResyncCommand.Type.ACCOUNT
                    "UserDevice" -> {
                        val entityId = Utils.getByKey(data, "entityId")
                        // A change to this device triggers a DEVICE resync, while a change to any
                        // other device refreshes the device list instead.
                        if (entityId == sessionDataManager.deviceId) {
                            type = ResyncCommand.Type.DEVICE
                        } else {
                            listDevices()
                        }
                    }
                }
                if (type != null) {
                    val step = mListenerRef.get()
                    step?.onResyncCommandReceived(createResyncCommandStringWithData(type, data))
                }
            }
            subscriptionM11Messages = m11Client?.on("message") onMessage@{ _, data, _ ->
                val msgName = Utils.getByKey(data, "name")
                when (msgName) {
                    "IMAGES_CACHE_TOKEN_RENEW" -> {
                        val payload = Utils.getByKey(data, "payload")
                        val token = Utils.getByKey(payload, "token")?.toString()
                        // A missing or empty token, or the lack of a session result, leaves
                        // imagesCacheTimestamp unchanged.
                        if (token == null || token.isEmpty()) {
                            return@onMessage
                        }
                        val sessionResult = edgeManager.sessionResult ?: return@onMessage
                        sessionResult.imagesCacheTimestamp = token
                    }
                    "clientReload" -> {
                        val payload = Utils.getByKey(data, "payload")
                        val step = mListenerRef.get()
                        step?.onResyncCommandReceived(createResyncCommandStringWithData(ResyncCommand.Type.CUSTOMER_MIGRATED_M11, payload))
                    }
                    "connected", "disconnected" -> listDevices()
                    "message" -> {
                        val payload = Utils.getByKey(data, "payload")
                        // Only map payloads whose type is "MultiScreen" reach onMessage. Their
                        // code is read as Number, so integer and floating values both work, but a
                        // missing code fails the cast.
                        if (payload is Map<*, *>) {
                            val payloadMap = payload as Map<String, Any?>
                            if ("MultiScreen" == payloadMap["type"]) {
                                m11Client?.launchWithCallback(Dispatchers.Default, null, "MultiScreen.onMessage") {
                                    onMessage(payloadMap, (payloadMap["code"] as Number).toInt())
                                }
                            }
                        }
                    }
                }
            }
            // An initial device sync runs after the M11 subscriptions are in place.
            listDevices()
        }
    }

    // Type is checked before code, so Resync, EAS and voice messages are forwarded whatever their
    // code is. Only other messages are routed by code: 200 delivers a command to the listener and
    // 350 refreshes devices.
    internal suspend fun onMessage(serverCommand: Map<String, Any?>, code: Int) {
        val type = serverCommand["type"]
        // The payload is turned back into a string, because every listener callback takes a
        // string.
        var payload = Serializer.serialize(serverCommand["payload"])
        if ("Resync" == type) {
            //fix empty resync message case
            if (TextUtils.isEmpty(payload)) {
                // An empty Resync payload is replaced with resyncType 0, so the listener always
                // receives valid JSON.
                payload = "{\"resyncType\":0}"
            }
            val step = mListenerRef.get()
            step?.onResyncCommandReceived(payload)
            return
        }
        if ("EAS" == type) {
            val step = mListenerRef.get()
            step?.onEASCommandReceived(payload)
            return
        }
        // A message counts as a voice command only when both the type and the serviceId match.
        if ("command" == type && "VOICEGATEWAY" == serverCommand["serviceId"]) {
            val step = mListenerRef.get()
            step?.onVoiceCommandReceived(payload)
            return
        }

        when (code) {
            SC_SUCCESS_200 -> {
                val step = mListenerRef.get()
                step?.onCommandReceived(null, payload, MscsHttpCommunicator::class.java)
            }
            SC_REGISTERED_350 -> {
                listDevices()
            }
            else -> ItvLog.w(TAG, "MSCS returned unknown code " + code)
        }
    }

    // The command is sent as the write payload together with receiverDeviceId. No response is
    // returned to the listener, and a failure is only logged.
    override fun sendCommandDelayed(recipient: ItvScreenDevice, command: String, waitForResponse: Boolean, delay: Int) {
        val payload = HashMap<String, Any?>()
        payload["payload"] = command
        payload["receiverDeviceId"] = recipient.identifier
        edgeManager.requestCollectionAsync("mscs", "write", payload as Map<String, Any>) { result ->
            if (result.isFailure) {
                ItvLog.w(TAG, "Failed mscs.write", result.exceptionOrNull()!!)
            }
        }
    }

    override fun cleanup() {

    }

    // With no captured client the method returns early, which also skips the unregister request.
    private fun unsubscribe() {
        val m11 = m11Client ?: return

        subscription?.let { m11.off("mscs", it) }
        subscriptionM11Changes?.let { m11.off("changes", it) }
        subscriptionM11Messages?.let { m11.off("message", it) }
        // Unregistering is sent only on the M10 path, the same one that subscribed to the "mscs"
        // channel.
        if (hasM10MSCS()) {
            edgeManager.requestCollectionAsync("mscs", "unregister") {
                ItvLog.d(TAG, "Unregister from MSCS result: ${ if (it.isFailure) it.exceptionOrNull() else it.value }")
            }
        }
    }

    private inner class MSEMessage(val mRecipient: ItvScreenDevice, val mPayload: String)

    // The check on hasMultiScreen keeps users without multiscreen from triggering any device
    // listing.
    private fun listDevices() {
        // Check that MSCS is available for this user.
        if (!sessionDataManager.hasMultiScreen()) {
            return
        }
        /**
         * Every caller shares one promise, and poke runs its device comparison again.
         */
        listDevicesPromise.poke()
    }

    // This produces JSON such as
    // {"Command":"ByeBye","CustomerID":…,"DeviceID":…,"ProtocolVersion":"2.0"}, which goes to the
    // listener as if it had come from the device.
    internal fun getByeByePayload(device: ItvScreenDevice): String {
        val jo = JSONObject()
        jo.put("Command", "ByeBye")
        jo.put("CustomerID", sessionDataManager.customerId)
        jo.put("DeviceID", device.identifier)
        jo.put("ProtocolVersion", "2.0")
        return jo.toString()
    }

    // With org.json, putting a null value removes the key, so deviceType, deviceId or deviceName
    // is left out when the server map lacks it.
    internal fun getHelloPayload(device: Map<String, Any?>): String {
        val jo = JSONObject()
        jo.put("Command", "Hello")
        jo.put("CustomerID", sessionDataManager.customerId)
        jo.put("Type", device["deviceType"])
        jo.put("DeviceID", device["deviceId"])
        jo.put("DeviceName", device["deviceName"])
        jo.put("ProtocolVersion", "2.0")
        return jo.toString()
    }

    /**
     * M10 MSCS is used when resync is available and the backend is not M11.
     */
    private fun hasM10MSCS(): Boolean {
        return sessionDataManager.hasResync() && !ItvEdgeManager.isM11()
    }

    companion object {
        private const val TAG = "MscsHttpCommunicator"
        /**
         * This holds the single instance that is used by getInstance, release and resync.
         */
        private var mInstance: MscsHttpCommunicator? = null

        fun isInstantiated(): Boolean {
            return mInstance != null
        }

        @JvmStatic
        @Throws(InstantiationException::class)
        fun instantiate(sessionDataManager: SessionDataManager, edgeManager: ItvEdgeManager) {
            // Construction runs init, so calling this starts the subscriptions.
            mInstance = MscsHttpCommunicator(sessionDataManager, edgeManager)
        }

        @JvmStatic
        @Throws(InstantiationException::class)
        fun getInstance(): MscsHttpCommunicator {
            // Calling this before instantiate, or after release, throws InstantiationException.
            val instance = mInstance
            if (instance == null) {
                throw InstantiationException("MscsHttpCommunicator not instantiated")
            }

            return instance
        }

        @JvmStatic
        fun release() {
            if (isInstantiated()) {
                // Unsubscribing comes before the reference is cleared, so the channels on the old
                // client are detached.
                mInstance!!.unsubscribe()
                mInstance = null
            }
        }

        @JvmStatic
        fun resync() {
            if (isInstantiated()) {
                // A rebuild happens only when the edge manager now holds a different client, and
                // the rebuilt instance reuses the same managers.
                if (mInstance!!.m11Client != mInstance!!.edgeManager.m11Client) {
                    val sessionDataManager = mInstance!!.sessionDataManager
                    val edgeManager = mInstance!!.edgeManager
                    release()
                    instantiate(sessionDataManager, edgeManager)
                }
            }
        }

        /**
         * For example, a type with resyncType 3 and data d gives {"resyncType":3,"resyncData":d},
         * and null data leaves out resyncData. linkedMapOf keeps resyncType first.
         */
        private fun createResyncCommandStringWithData(type: ResyncCommand.Type, resyncData: Any?): String {
            val resMap = linkedMapOf<String, Any>()
            resMap["resyncType"] = type.resyncType
            if (resyncData != null) {
                resMap["resyncData"] = resyncData
            }
            return Serializer.serialize(resMap).also {
                ItvLog.d(TAG, "createResyncCommandJsonString(): %s", it)
            }
        }

        /**
         * Code 200 delivers a command, and code 350 marks a registration that triggers a device
         * refresh.
         */
        private const val SC_SUCCESS_200 = 200
        private const val SC_REGISTERED_350 = 350
    }
}
