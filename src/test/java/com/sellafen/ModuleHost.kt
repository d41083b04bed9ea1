/*
 * Sets up what a React Native host would provide so HybridSellaFen can run in a JVM test. The
 * events list is filled through the context's jsEventListeners. waitFor pumps the main looper so
 * queued callbacks run, and await and awaitError turn Nitro promises into values or errors the
 * test can check.
 */
package com.sellafen

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.Promise
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the host's part for a test: hands Nitro the context, creates the module as autolinking does, and records its events. */
class ModuleHost(listen: Boolean = true) {
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java).adapter
  /**
   * Copy-on-write, because the listener may append from whichever thread emits while the test
   * filters the list.
   */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val module: HybridSellaFen

  init {
    // Must be set before HybridSellaFen is constructed, since the context is taken at creation.
    NitroModules.applicationContext = context
    context.jsEventListeners.add { name, data -> events.add(name to (data as WritableMap).toHashMap()) }
    shadowOf(adapter).setEnabled(true)
    module = HybridSellaFen()
    // Without a listener the module drops its events; HostTest passes listen = false to check
    // exactly that.
    if (listen) module.addListener("any")
  }

  /**
   * Takes the most recent event with that name, so a repeated event returns its latest payload.
   */
  fun event(name: String): Map<String, Any?> = waitFor("event $name") { events.lastOrNull { it.first == name }?.second }

  fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second }
}

/** Runs the main looper until the condition gives a value, for at most five seconds. */
fun <T : Any> waitFor(what: String, condition: () -> T?): T {
  val deadline = System.currentTimeMillis() + 5_000
  while (System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()?.let { return it }
    Thread.sleep(5)
  }
  fail("Timed out waiting for $what")
  // fail never returns; this throw only lets Kotlin see that the function cannot end without a
  // value.
  throw AssertionError()
}

private fun <T> Promise<T>.outcome(): Result<T> {
  val outcome = AtomicReference<Result<T>>()
  // Records whichever of success or failure settles first; waitFor then polls until one is set.
  then { outcome.set(Result.success(it)) }.catch { outcome.set(Result.failure(it)) }
  return waitFor("the promise") { outcome.get() }
}

fun <T> Promise<T>.await(): T = outcome().getOrThrow()

/**
 * A promise that resolves instead of rejecting fails the test here.
 */
fun Promise<*>.awaitError(): Throwable = outcome().exceptionOrNull() ?: throw AssertionError("The promise resolved")
