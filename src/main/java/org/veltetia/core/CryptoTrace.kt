/*
 * Keeps a bounded, observable log of cryptographic steps while tracing is on. Both record and
 * measure feed into append, which checks the enabled flag and the session epoch once before
 * building fields and again under the lock, then publishes a new list through steps. Disabling or
 * clearing bumps the epoch, so a measurement that started earlier is dropped rather than landing
 * in the new session.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Mesa del guía criptográfico. Registra los pasos criptográficos mientras está
 * activada y conserva solo los últimos `capacity`.
 */
class CryptoTrace(
    private val capacity: Int = TRACE_CAPACITY,
    /** Reloj de alta resolución inyectable, en microsegundos. */
    private val micros: () -> Long = { System.nanoTime() / 1000 },
) {
    // Set to false only together with clear, so a disabled trace never keeps old steps.
    private val mutableEnabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = mutableEnabled

    private val mutableSteps = MutableStateFlow<List<TraceStep>>(emptyList())
    val steps: StateFlow<List<TraceStep>> = mutableSteps

    // Generación de la sesión de la mesa. Desactivar o limpiar aumenta la época y
    // un medidor ya iniciado solo puede escribir si la época no cambió.
    @Volatile private var epoch: Long = 0
    // Assigned only under the lock and never reset by clear, so ids stay unique across sessions
    // and trims.
    private var nextId: Long = 0
    private val lock = Any()

    fun setEnabled(on: Boolean) = synchronized(lock) {
        mutableEnabled.value = on
        if (!on) clear()
    }

    fun clear() = synchronized(lock) {
        epoch++
        mutableSteps.value = emptyList()
    }

    /** Registra un paso ya conocido. Sus campos no se calculan mientras la mesa está apagada. */
    fun record(
        flow: TraceFlow,
        title: String,
        primitive: String,
        standard: String? = null,
        status: TraceStatus = TraceStatus.DONE,
        durationMicros: Long? = null,
        fields: () -> List<TraceField> = { emptyList() },
    ) = append(null, flow, title, primitive, standard, status, durationMicros, fields)

    /**
     * Mide una operación real y registra su duración, estado y campos. En error
     * registra solo el campo que produce [error] y vuelve a lanzar la excepción.
     * Con la mesa apagada la operación se ejecuta igual y los campos no se calculan.
     */
    fun <T> measure(
        flow: TraceFlow,
        title: String,
        primitive: String,
        standard: String? = null,
        fields: (T) -> List<TraceField> = { emptyList() },
        block: () -> T,
    ): T {
        val start = micros()
        // Captured before block runs: a clear or disable during block changes epoch, and append
        // then discards the step.
        val sessionEpoch = epoch
        val value = try {
            block()
        } catch (thrown: Throwable) {
            // A failure has no value, so only the error field is published, never the caller's
            // fields.
            append(sessionEpoch, flow, title, primitive, standard,
                TraceStatus.FAILED, micros() - start) {
                listOf(error(thrown))
            }
            throw thrown
        }
        append(sessionEpoch, flow, title, primitive, standard,
            TraceStatus.DONE, micros() - start) { fields(value) }
        return value
    }

    private fun append(
        startedIn: Long?,
        flow: TraceFlow,
        title: String,
        primitive: String,
        standard: String?,
        status: TraceStatus,
        durationMicros: Long?,
        fields: () -> List<TraceField>,
    ) {
        val sessionEpoch = startedIn ?: epoch
        // Early exit before fields() runs, so field builders cost nothing while tracing is off.
        if (!mutableEnabled.value || sessionEpoch != epoch) return
        // Built outside the lock so slow builders don't block other writers; an Exception here
        // becomes a placeholder field instead of breaking the traced operation.
        val safeFields = try {
            fields()
        } catch (_: Exception) {
            listOf(TraceField.Text("Bitácora", "campos no disponibles"))
        }
        synchronized(lock) {
            // Se vuelve a comprobar bajo el candado: un medidor iniciado antes queda
            // silenciado apenas aumente la época.
            if (!mutableEnabled.value || sessionEpoch != epoch) return@synchronized
            val step = TraceStep(
                id = nextId++, flow = flow, title = title, primitive = primitive,
                standard = standard, status = status, fields = safeFields,
                durationMicros = durationMicros,
            )
            // With capacity 200 and 200 stored steps, adding one drops the oldest; a fresh list is
            // assigned so collectors see a new value.
            mutableSteps.value = (mutableSteps.value + step).takeLast(capacity)
        }
    }

    companion object {
        /** Instancia compartida. */
        val shared = CryptoTrace()

        /**
         * Convierte un fallo en campo público. Los mensajes de servidor, cliente y
         * sesión se publican tal cual; los de cualquier otra clase solo si son cortos,
         * planos y sin corridas largas de caracteres. En otro caso se publica el nombre
         * del tipo.
         */
        fun error(failure: Throwable): TraceField {
            // A null message, or an unlisted type whose message is too long or holds a long
            // unbroken run, yields only the class simple name.
            val safe = failure.message
                ?.takeIf {
                    failure is HttpFailure || failure is ClientProblem || failure is SessionExpiredException ||
                        (PLAIN_MESSAGE.matches(it) && !LONG_RUN.containsMatchIn(it))
                }
            return TraceField.Text("Error", safe ?: failure.javaClass.simpleName)
        }
    }
}

/*
 * Holds the patterns that decide whether an exception message may be published, plus the default
 * number of steps the trace keeps.
 */
/** Corrida larga de letras, dígitos, guiones o guiones bajos; un mensaje que la contenga se rechaza. */
internal val LONG_RUN = Regex("[A-Za-z0-9_-]{16,}")

/** Mensaje "plano": letras de cualquier idioma (con acentos), números, espacios y puntuación sobria. */
internal val PLAIN_MESSAGE = Regex("[\\p{L}\\p{N} .,;:()¿?¡!«»/-]{1,120}")

internal const val TRACE_CAPACITY = 200

private const val FIELD_MAX_BYTES = 512
