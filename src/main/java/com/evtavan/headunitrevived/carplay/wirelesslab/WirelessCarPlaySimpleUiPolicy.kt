/*
 * Maps a snapshot of connection, setup and automatic-mode flags to the screen state to show and
 * the single action to offer. evaluate gives a live or starting connection top priority. It sends
 * a disabled automatic mode to disabledSetup. For an enabled mode, it reports pause and wait
 * reasons before any setup gaps. Both functions are pure and keep no shared state, so they can be
 * called as often as the flags change.
 */
package com.evtavan.headunitrevived.carplay.wirelesslab

object WirelessCarPlaySimpleUiPolicy {

    enum class ViewState {
        CONNECTED,
        STARTING,
        ACTIVATION_REQUIRED,
        PERMISSION_REQUIRED,
        BLUETOOTH_REQUIRED,
        PHONE_PAIRING_REQUIRED,
        BACKGROUND_GUIDANCE,
        READY_TO_ENABLE,
        PAUSED,
        WAITING_WAKE,
        PHONE_DISCONNECTED,
        BUSY,
        ATTENTION,
        AUTOMATIC_ENABLED
    }

    enum class Action {
        ENABLE, OPEN_ACTIVATION, OPEN_BLUETOOTH, OPEN_BACKGROUND, RETRY, NONE
    }

    /**
     * Wait reason reported while automatic mode is on. OTHER is the default and means no specific
     * reason, which lets evaluate fall through to its permission, Bluetooth and pairing checks.
     */
    enum class EnabledWait {
        WAITING_WAKE, PHONE_DISCONNECTED, BUSY, ATTENTION, OTHER
    }

    data class Snapshot(
        val carPlayConnected: Boolean,
        val connectionStarting: Boolean,
        val automaticEnabled: Boolean,
        val automaticPaused: Boolean,
        val activationReady: Boolean,
        val permissionsReady: Boolean,
        val bluetoothEnabled: Boolean,
        val bondedPhone: Boolean,
        val backgroundGuidanceVisitedThisSession: Boolean,
        val enabledWait: EnabledWait = EnabledWait.OTHER
    )

    data class Decision(val state: ViewState, val action: Action)

    /**
     * Branch order sets the priority, and the first match wins. A connected or starting session
     * hides everything else. With automatic mode enabled, missing activation, a pause and any wait
     * reason other than OTHER all outrank permission, Bluetooth and pairing gaps. For example,
     * enabled, activated, paused and Bluetooth off yields PAUSED with RETRY, not
     * BLUETOOTH_REQUIRED.
     */
    fun evaluate(snapshot: Snapshot): Decision =
        when {
            snapshot.carPlayConnected -> Decision(ViewState.CONNECTED, Action.NONE)
            snapshot.connectionStarting -> Decision(ViewState.STARTING, Action.NONE)
            !snapshot.automaticEnabled -> disabledSetup(snapshot)
            !snapshot.activationReady -> Decision(ViewState.ACTIVATION_REQUIRED, Action.OPEN_ACTIVATION)
            snapshot.automaticPaused -> Decision(ViewState.PAUSED, Action.RETRY)
            snapshot.enabledWait == EnabledWait.WAITING_WAKE ->
                Decision(ViewState.WAITING_WAKE, Action.RETRY)
            snapshot.enabledWait == EnabledWait.PHONE_DISCONNECTED ->
                Decision(ViewState.PHONE_DISCONNECTED, Action.OPEN_BLUETOOTH)
            snapshot.enabledWait == EnabledWait.BUSY ->
                Decision(ViewState.BUSY, Action.NONE)
            snapshot.enabledWait == EnabledWait.ATTENTION ->
                Decision(ViewState.ATTENTION, Action.RETRY)
            /**
             * Reached only when enabledWait is OTHER. Permission, Bluetooth and pairing gaps all
             * offer OPEN_BLUETOOTH as their action.
             */
            !snapshot.permissionsReady -> Decision(ViewState.PERMISSION_REQUIRED, Action.OPEN_BLUETOOTH)
            !snapshot.bluetoothEnabled -> Decision(ViewState.BLUETOOTH_REQUIRED, Action.OPEN_BLUETOOTH)
            !snapshot.bondedPhone -> Decision(ViewState.PHONE_PAIRING_REQUIRED, Action.OPEN_BLUETOOTH)
            else -> Decision(ViewState.AUTOMATIC_ENABLED, Action.RETRY)
        }

    /**
     * Setup path for when automatic mode is off, with no pause or wait checks. It keeps the same
     * gap order as evaluate. When every gap is closed, it yields READY_TO_ENABLE with ENABLE
     * rather than AUTOMATIC_ENABLED with RETRY.
     */
    private fun disabledSetup(snapshot: Snapshot): Decision =
        when {
            !snapshot.activationReady -> Decision(ViewState.ACTIVATION_REQUIRED, Action.OPEN_ACTIVATION)
            !snapshot.permissionsReady -> Decision(ViewState.PERMISSION_REQUIRED, Action.OPEN_BLUETOOTH)
            !snapshot.bluetoothEnabled -> Decision(ViewState.BLUETOOTH_REQUIRED, Action.OPEN_BLUETOOTH)
            !snapshot.bondedPhone -> Decision(ViewState.PHONE_PAIRING_REQUIRED, Action.OPEN_BLUETOOTH)
            // A bonded phone is ready to enable; background guidance is not a gate here.
            else -> Decision(ViewState.READY_TO_ENABLE, Action.ENABLE)
        }
}
