/*
 * Reads vehicle metrics from platform device classes that are looked up by name and called through
 * reflection, and packages them into a BydVehicleSnapshot. readSnapshot first has ensureDevices
 * create each device at most once per instance, caching the instance or null. It then reads each
 * metric through readNumber, which tries candidate method names in order and drops values outside
 * a plausible range. When no device exists, the build fields decide between an all-null
 * unavailable snapshot and a fixed demo snapshot. A one-time diagnostic line is logged on the
 * first read either way.
 */
package com.evtavan.headunitrevived.byd

import android.content.Context
import android.os.Build
import com.evtavan.headunitrevived.utils.AppLog
import java.io.IOException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.math.roundToInt

/**
 * Reads BYD AutoSDK data through reflection.
 *
 * The SDK method names differ between platform images, so several candidate
 * names are tried per metric. Keep each read independent so an unavailable
 * metric never breaks the dashboard.
 */
class BydVehicleDataSource(context: Context) {

    private val appContext = context.applicationContext

    // Context handed to the BYD device factories (getInstance(Context)).
    private val permissionContext = BydPermissionContext(appContext)
    /**
     * Each flag is set before its create call, so a device that failed to load (null) is never
     * retried for the life of this instance.
     */
    private var bodyworkAttempted = false
    private var statisticAttempted = false
    private var climateAttempted = false
    private var speedDeviceAttempted = false
    private var bodyworkDevice: Any? = null
    private var statisticDevice: Any? = null
    private var climateDevice: Any? = null
    private var speedDevice: Any? = null
    private var diagnosticReported = false

    @Throws(IOException::class)
    fun readSnapshot(): BydVehicleSnapshot {
        ensureDevices()
        val modules = buildSet {
            if (bodyworkDevice != null) add("bodywork")
            if (statisticDevice != null) add("statistic")
            if (climateDevice != null) add("climate")
            if (speedDevice != null) add("speed")
        }

        // An empty module set means no device class loaded; a device whose brand, manufacturer or
        // model contains "byd" gets the all-null snapshot instead of demo values.
        if (modules.isEmpty()) {
            val looksLikeByd = listOf(Build.BRAND, Build.MANUFACTURER, Build.MODEL)
                .any { (it.orEmpty()).contains("byd", ignoreCase = true) }
            reportDiagnostic(modules)
            return if (looksLikeByd) unavailableSnapshot() else demoSnapshot()
        }

        // Prefers the statistic percentage rounded, e.g. 81.6 becomes 82. A value such as 150 is
        // rejected and the bodywork integer is used instead, which is also limited to 0..100.
        val battery = readNumber(statisticDevice, listOf("getElecPercentageValue", "getBatteryCapacity", "getBatteryPercentage"))
            ?.toDouble()
            ?.takeIf { it in 0.0..100.0 }
            ?.roundToInt()
            ?: readNumber(bodyworkDevice, listOf("getBatteryCapacity"))
                ?.toInt()
                ?.takeIf { it in 0..100 }

        // Door areas 1 through 6 are queried and a state of 1 counts as open. If no area could be
        // read the result is null rather than 0 doors open.
        val openDoors = (1..6)
            .mapNotNull { area -> readNumber(bodyworkDevice, listOf("getDoorState"), area)?.toInt() }
            .takeIf { it.isNotEmpty() }
            ?.count { it == 1 }

        val speed = readSpeed()

        // The area-1 overload is tried first, then a no-argument overload; a reading outside 5..60
        // from either is treated as missing.
        val temperature = readNumber(climateDevice, listOf("getTemprature", "getTemperature", "getInsideTemperature"), 1)
            ?.toDouble()
            ?.takeIf { it in 5.0..60.0 }
            ?: readNumber(climateDevice, listOf("getTemprature", "getTemperature", "getInsideTemperature"))
                ?.toDouble()
                ?.takeIf { it in 5.0..60.0 }

        // Any positive state counts as on, zero or negative as off, and null when no candidate
        // method answered.
        val airConditioningOn = readNumber(climateDevice, listOf("getAcStartState", "getAcState", "getPowerState", "getAcPowerState"))
            ?.let { it.toInt() > 0 }

        // This only logs on the first call, so both this call and the one in the empty branch log
        // the modules seen on that first read.
        reportDiagnostic(modules)

        return BydVehicleSnapshot(
            source = BydVehicleSnapshot.Source.BYD,
            batteryPercent = battery,
            speedKph = speed,
            openDoors = openDoors,
            insideTemperatureC = temperature,
            airConditioningOn = airConditioningOn,
            availableModules = modules
        )
    }

    private fun ensureDevices() {
        if (!bodyworkAttempted) {
            bodyworkAttempted = true
            bodyworkDevice = createDevice("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice")
        }
        if (!statisticAttempted) {
            statisticAttempted = true
            statisticDevice = createDevice("android.hardware.bydauto.statistic.BYDAutoStatisticDevice")
        }
        if (!climateAttempted) {
            climateAttempted = true
            climateDevice = createDevice("android.hardware.bydauto.ac.BYDAutoAcDevice")
        }
        if (!speedDeviceAttempted) {
            speedDeviceAttempted = true
            // Candidate classes are tried in order and the first one that yields an instance wins;
            // later factories are not invoked once one succeeds.
            speedDevice = listOf(
                "android.hardware.bydauto.speed.BYDAutoSpeedDevice",
                "android.hardware.bydauto.vehicle.BYDAutoVehicleDevice",
                "android.hardware.bydauto.drive.BYDAutoDriveDevice"
            ).firstNotNullOfOrNullCompat { name -> createDevice(name) }
        }
    }

    /**
     * Needs a public static getInstance taking a Context-compatible parameter. If there is none
     * the result is null without logging, a missing class is also silent, and any other failure is
     * logged as a warning.
     */
    private fun createDevice(className: String): Any? =
        try {
            val type = Class.forName(className)
            type.methods
                .firstOrNull {
                    it.name == "getInstance" &&
                        Modifier.isStatic(it.modifiers) &&
                        it.parameterTypes.size == 1 &&
                        Context::class.java.isAssignableFrom(it.parameterTypes[0])
                }
                ?.invoke(null, permissionContext)
        } catch (e: ClassNotFoundException) {
            null
        } catch (error: Throwable) {
            AppLog.w("BYD integration: ${className.substringAfterLast('.')} unavailable: ${error.safeMessage()}")
            null
        }

    /**
     * Devices are asked in the order speed, statistic, bodywork. The lazy sequence stops at the
     * first value within 0..400, so a reading of 500 from the speed device falls through to the
     * statistic device.
     */
    private fun readSpeed(): Int? {
        val speedMethods = listOf("getVehicleSpeed", "getCurrentSpeed", "getSpeedValue", "getSpeed")
        return listOf(speedDevice, statisticDevice, bodyworkDevice)
            .asSequence()
            .mapNotNull { readNumber(it, speedMethods)?.toDouble() }
            .firstOrNull { it in 0.0..400.0 }
            ?.roundToInt()
    }

    /**
     * Names are tried in order and the first call returning a Number wins. A non-numeric result or
     * a thrown error moves on to the next name.
     */
    private fun readNumber(target: Any?, methodNames: List<String>, vararg arguments: Any): Number? {
        if (target == null) return null
        methodNames.forEach { name ->
            val method = findCompatibleMethod(target.javaClass, name, arguments)
            if (method != null) {
                try {
                    (method.invoke(target, *arguments) as? Number)?.let { return it }
                } catch (error: Throwable) {
                    AppLog.d("BYD integration: $name read failed: ${error.safeMessage()}")
                }
            }
        }
        return null
    }

    // Boxed numeric arguments are accepted for primitive parameters.
    private fun findCompatibleMethod(type: Class<*>, name: String, arguments: Array<out Any>): Method? =
        type.methods.firstOrNull { candidate ->
            candidate.name == name &&
                candidate.parameterTypes.size == arguments.size &&
                candidate.parameterTypes.indices.all { index ->
                    val expected = candidate.parameterTypes[index]
                    val actual = arguments[index]::class.java
                    // A boxed Integer argument is not assignable to int.class, so any Number
                    // argument is accepted for a primitive parameter. This lets readNumber pass an
                    // area such as 1 into methods declared with int.
                    expected.isAssignableFrom(actual) || (expected.isPrimitive && arguments[index] is Number)
                }
        }

    /**
     * Stops at the first non-null transform, so later elements are never transformed.
     */
    private inline fun <T, R : Any> Iterable<T>.firstNotNullOfOrNullCompat(transform: (T) -> R?): R? {
        for (element in this) {
            val value = transform(element)
            if (value != null) return value
        }
        return null
    }

    @Throws(IOException::class)
    private fun reportDiagnostic(modules: Set<String>) {
        // The flag is set before building the message, so the probe is logged at most once per
        // instance.
        if (diagnosticReported) return
        diagnosticReported = true

        // Lists up to 12 distinct method names containing "speed" across the loaded speed-capable
        // devices, or "none".
        val speedMethods = listOf(speedDevice, statisticDevice, bodyworkDevice)
            .filterNotNull()
            .flatMap { it.javaClass.methods.asSequence() }
            .map { it.name }
            .filter { it.contains("speed", ignoreCase = true) }
            .distinct()
            .take(12)
            .joinToString(",")
            .ifBlank { "none" }
        val moduleSummary = modules.joinToString(",").ifBlank { "none" }
        AppLog.i(
            "BYD integration probe: modules=$moduleSummary" +
                " speedMethods=$speedMethods" +
                " device=${Build.MANUFACTURER}/${Build.MODEL}" +
                " sdk=${Build.VERSION.SDK_INT}"
        )
    }

    /**
     * These are fixed placeholder values, with an empty module set.
     */
    private fun demoSnapshot(): BydVehicleSnapshot =
        BydVehicleSnapshot(
            source = BydVehicleSnapshot.Source.DEMO,
            batteryPercent = 82,
            speedKph = 0,
            openDoors = 0,
            insideTemperatureC = 23.0,
            airConditioningOn = true,
            availableModules = emptySet()
        )

    /**
     * Every metric is null so the dashboard can show no data instead of guessed values.
     */
    private fun unavailableSnapshot(): BydVehicleSnapshot =
        BydVehicleSnapshot(
            source = BydVehicleSnapshot.Source.UNAVAILABLE,
            batteryPercent = null,
            speedKph = null,
            openDoors = null,
            insideTemperatureC = null,
            airConditioningOn = null,
            availableModules = emptySet()
        )

    /**
     * Prefers the cause's message, since reflective calls wrap errors thrown by the target.
     * Newlines are flattened and the text is cut to 180 characters to keep log lines single and
     * short.
     */
    private fun Throwable.safeMessage(): String =
        (cause?.message ?: message ?: javaClass.simpleName)
            .replace('\n', ' ')
            .take(180)
}
