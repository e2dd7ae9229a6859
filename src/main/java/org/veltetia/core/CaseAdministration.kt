/*
 * Keeps an administrator's view of cases, people and the firm-wide policy in a StateFlow and sends
 * the HTTP writes that change them. refresh reloads everything and records each case's policy
 * revision. createCase, updatePolicy and updateGlobalPolicy first validate locally. They then send
 * requests whose identifiers are held in pending fields, so a retry with the same input reuses
 * them; those fields are cleared only after success. Writes read me, cases, revisions and global
 * from the current state, so refresh must run first. failure turns an exception into the view's
 * message, and clear drops every pending attempt and the state.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Administración de casos, personas y políticas de reparto del despacho. */
class CaseAdministration(
    private val config: ProfileConfig,
    private val http: DocumentHttp,
    private val entropy: ClientEntropy,
) {
    private val mutableState = MutableStateFlow(CaseAdminView())
    val state: StateFlow<CaseAdminView> = mutableState

    /**
     * Case id to policy revision, used as the If-Match value for the policy PUT; emptied for
     * non-admins and by clear.
     */
    private var policyRevisions: Map<String, Long> = emptyMap()
    /**
     * These three survive a thrown request, so calling again with equal input resends the same
     * identifiers; each is set to null only once its operation completes.
     */
    private var pendingCase: PendingCase? = null
    private var pendingChange: PendingCaseChange? = null
    private var pendingGlobal: PendingGlobalPolicy? = null

    fun refresh() {
        val me = CaseResponses.me(http.json("GET", "/me"), config)
        if (!me.admin) {
            policyRevisions = emptyMap()
            mutableState.value = CaseAdminView(me = me, message = "Sólo un administrador gestiona casos y políticas.")
            return
        }
        val people = http.pages("/people").map(CaseResponses::person)
        val casePages = http.pages("/cases")
        val cases = casePages.map(CaseResponses::case)
        // Revisions are read from the raw pages, beside the CaseItem mapping, because updatePolicy
        // needs them separately.
        policyRevisions = casePages.associate { it.id("case_id") to CaseResponses.policyRevision(it) }
        // Published before the global fetch, so a failing global request still leaves cases and
        // people visible.
        mutableState.value = CaseAdminView(me = me, people = people, cases = cases, message = "Casos y personas actualizados.")
        try {
            mutableState.value = mutableState.value.copy(global = CaseResponses.global(http.json("GET", "/policies/global")))
        } catch (error: HttpFailure) {
            // Only 503 counts as an unconfigured policy; any other failure propagates with the
            // cases already in state.
            if (error.status != 503) throw error
            mutableState.value = mutableState.value.copy(message = "La política global del despacho no está configurada.")
        }
    }

    /** Crea un caso reutilizando el mismo identificador y acción en los reintentos del mismo borrador. */
    fun createCase(draft: CaseDraft) {
        if (!requireProfile().admin) throw ClientProblem("Sólo un administrador crea casos.")
        validate(draft)
        // The first action value becomes the case id and the second the request action. If a POST
        // fails and the same draft is submitted again, both are reused; a changed draft gets fresh
        // ones.
        val attempt = pendingCase?.takeIf { it.draft == draft } ?: PendingCase(draft, entropy.action(), entropy.action())
        pendingCase = attempt
        val created = http.json(
            "POST",
            "/cases",
            CaseResponses.caseInput(attempt.caseId, draft),
            attempt.action,
            JSON_HEADERS,
        )
        // On a mismatched id, require throws before pendingCase is cleared, so the attempt stays
        // pending.
        require(created.id("case_id") == attempt.caseId)
        pendingCase = null
        refresh()
        mutableState.value = mutableState.value.copy(message = "Caso ${draft.code} creado.")
    }

    /** Cambia responsable, código y/o política de reparto, ordenando los pasos para que el responsable siga siendo abogado del caso. */
    fun updatePolicy(original: CaseItem, draft: CaseDraft) {
        // The result is discarded; the call only throws for an id that validId would reject.
        Encoding.hex(original.id, 16)
        validate(draft)
        val current = mutableState.value.me ?: throw IllegalStateException("Consulte su perfil antes de administrar.")
        val staleCase = ClientProblem("Consulte los casos antes de cambiar su política.")
        val latest = mutableState.value.cases.firstOrNull { it.id == original.id } ?: throw staleCase
        val latestRevision = policyRevisions[original.id] ?: throw staleCase
        // A retry matches only the same case, draft and original snapshot. The staleness check
        // below is then skipped, because the first attempt may already have changed the case.
        val attempt = pendingChange?.takeIf {
            it.caseId == original.id && it.draft == draft && it.case == original
        }
        if (attempt == null && latest != original) {
            throw ClientProblem("Otra persona cambió el caso desde que abrió el formulario. Vuelva a abrirlo para decidir con la política vigente.")
        }
        // Policy fields go through PUT …/policy, while code and manager go through PATCH, so each
        // group is tracked apart.
        val attemptPolicyChanged = draft.clientPersonId != original.clientPersonId ||
            draft.lawyerPersonIds != original.lawyerPersonIds ||
            draft.threshold != original.threshold ||
            draft.sharingMode != original.sharingMode
        val sameManager = draft.managerPersonId == original.managerPersonId
        val sameCode = draft.code == original.code
        val attemptMetadataChanged = !sameManager || !sameCode
        if (!attemptPolicyChanged && !attemptMetadataChanged) throw ClientProblem("No hay cambios que guardar.")
        if (!sameManager && !current.admin) throw ClientProblem("Sólo un administrador cambia el abogado responsable.")
        if (original.sharingMode != "direct" && draft.sharingMode == "direct" && !current.admin) {
            throw ClientProblem("Sólo un administrador pasa un caso al modo directo.")
        }
        // El cambio de responsable va primero salvo que el nuevo responsable aún no sea abogado del caso.
        val needsManagerPatch = attemptMetadataChanged &&
            (!attemptPolicyChanged || sameManager || draft.managerPersonId in original.lawyerPersonIds)
        val previousManager = original.managerPersonId
        // Here the PUT would run while previousManager is still manager yet missing from the new
        // lawyer list, so the change is refused.
        if (attemptMetadataChanged && !needsManagerPatch && previousManager != null && previousManager !in draft.lawyerPersonIds) {
            throw ClientProblem("Cambie el responsable y los abogados en dos pasos: primero agregue al nuevo responsable como abogado.")
        }
        // The two fresh identifiers reach the requests as pending.putAction and
        // pending.patchAction.
        val pending = attempt ?: PendingCaseChange(
            original.id,
            draft,
            original,
            latestRevision,
            entropy.action(),
            entropy.action(),
        )
        pendingChange = pending
        // The done flags let a retry skip steps that already succeeded, without repeating a write.
        if (needsManagerPatch && !pending.patchDone) {
            // When the PATCH goes first it expects the revision of the form's snapshot, and the
            // PUT after it uses the revision recorded by refresh.
            patchCase(pending, original.revision)
            pending.patchDone = true
        }
        if (attemptPolicyChanged && !pending.putDone) {
            putPolicy(pending)
            pending.putDone = true
        }
        if (attemptMetadataChanged && !needsManagerPatch && !pending.patchDone) {
            // patchRevision is cached, so a retry after a failed PATCH reuses it instead of
            // reading the case again.
            val revision = pending.patchRevision ?: revisionAfterOwnPolicy(pending)
            pending.patchRevision = revision
            patchCase(pending, revision)
            pending.patchDone = true
        }
        // Cleared only after every needed step, so a failure at any step keeps the flags for the
        // retry.
        pendingChange = null
        refresh()
        mutableState.value = mutableState.value.copy(message = "Política del caso actualizada.")
    }

    /** Actualiza la política global del despacho con su ETag. */
    fun updateGlobalPolicy(minThreshold: Int, maxLawyers: Int) {
        if (!requireProfile().admin) throw ClientProblem("Sólo un administrador cambia la política global.")
        // Both limits must be 1 to 255, and the minimum threshold may not exceed the lawyer
        // maximum; for example, 3 and 2 is refused.
        if (minThreshold !in 1..255 || maxLawyers !in 1..255) throw ClientProblem("Los límites deben estar entre 1 y 255.")
        if (minThreshold > maxLawyers) throw ClientProblem("El umbral mínimo no puede superar el máximo de abogados.")
        val expected = mutableState.value.global ?: throw ClientProblem("Consulte la política global antes de cambiarla.")
        // A refresh that brings a new revision makes the old attempt unmatched, so a new action is
        // drawn.
        val attempt = pendingGlobal?.takeIf {
            it.minThreshold == minThreshold && it.maxLawyers == maxLawyers && it.revision == expected.revision
        } ?: PendingGlobalPolicy(minThreshold, maxLawyers, expected.revision, entropy.action())
        pendingGlobal = attempt
        val updated = CaseResponses.global(
            http.json(
                "PUT",
                "/policies/global",
                CaseResponses.globalInput(attempt.minThreshold, attempt.maxLawyers),
                attempt.action,
                JSON_HEADERS + ("If-Match" to CaseResponses.etag(attempt.revision)),
            ),
        )
        pendingGlobal = null
        mutableState.value = mutableState.value.copy(global = updated, message = "Política global actualizada.")
    }

    /**
     * Anything other than HttpFailure gives a null status and falls to the else branch.
     */
    fun failure(failure: Exception) {
        val httpFailure = failure as? HttpFailure
        mutableState.value = mutableState.value.copy(message = when (httpFailure?.status) {
            403 -> "No tiene permiso para esta operación de administración."
            409 -> "El caso ya existe o cambió. Consulte de nuevo antes de decidir."
            412 -> "Otra persona cambió el caso o la política. Actualice y vuelva a decidir."
            422 -> "El servidor rechazó la política: revise cliente, abogados, responsable, umbral y los límites del despacho."
            428 -> "Falta la revisión vigente. Actualice y vuelva a intentar."
            503 -> "La política global del despacho no está configurada."
            else -> userMessage(failure, "No se completó la operación de administración.")
        })
    }

    fun clear() {
        pendingCase = null
        pendingChange = null
        pendingGlobal = null
        policyRevisions = emptyMap()
        mutableState.value = CaseAdminView()
    }

    /**
     * Returns the profile even for non-admins; callers test its admin flag themselves.
     */
    private fun requireProfile(): PersonEntry = mutableState.value.me ?: throw IllegalStateException("Consulte su perfil antes de administrar.")

    private fun putPolicy(pending: PendingCaseChange) {
        http.json(
            "PUT",
            "/cases/${pending.caseId}/policy",
            CaseResponses.policyInput(pending.draft),
            pending.putAction,
            JSON_HEADERS + ("If-Match" to CaseResponses.etag(pending.policyRevision)),
        )
    }

    private fun patchCase(pending: PendingCaseChange, expectedRevision: Long) {
        val managerChanged = pending.draft.managerPersonId != pending.case.managerPersonId
        // Only changed fields are sent; an unchanged code or manager is passed as null.
        val code = pending.draft.code.takeIf { it != pending.case.code }
        http.json(
            "PATCH",
            "/cases/${pending.caseId}",
            CaseResponses.casePatch(code, pending.draft.managerPersonId.takeIf { managerChanged }),
            pending.patchAction,
            JSON_HEADERS + ("If-Match" to CaseResponses.etag(expectedRevision)),
        )
    }

    /** Obtiene la revisión tras la propia política sólo si el caso avanzó una revisión con exactamente la política enviada. */
    private fun revisionAfterOwnPolicy(pending: PendingCaseChange): Long {
        val before = pending.case
        val draft = pending.draft
        val observed = CaseResponses.case(http.json("GET", "/cases/${pending.caseId}"))
        // Example: snapshot revision 7. Only revision 8 is accepted, with code, manager and
        // archived as before and every policy field equal to the draft; anything else means
        // another write intervened.
        if (
            observed.revision != before.revision + 1 ||
            observed.code != before.code || observed.managerPersonId != before.managerPersonId ||
            observed.archived != before.archived ||
            observed.clientPersonId != draft.clientPersonId || observed.lawyerPersonIds != draft.lawyerPersonIds ||
            observed.threshold != draft.threshold || observed.sharingMode != draft.sharingMode
        ) {
            throw ClientProblem("Otra persona cambió el caso mientras se guardaba la política. Actualice y vuelva a decidir.")
        }
        return observed.revision
    }

    private fun validate(draft: CaseDraft) {
        // codePointCount counts a character outside the basic plane once, and isBlank rejects
        // codes made only of whitespace.
        if (draft.code.isBlank() || draft.code.codePointCount(0, draft.code.length) !in 1..64) throw ClientProblem("El código del caso debe tener de 1 a 64 caracteres.")
        if (!validId(draft.clientPersonId) || !validId(draft.managerPersonId)) throw ClientProblem("Elija un cliente y un responsable registrados.")
        val lawyers = draft.lawyerPersonIds
        if (lawyers.isEmpty() || lawyers.size > 255 || !lawyers.all(::validId)) throw ClientProblem("Elija al menos un abogado registrado.")
        if (lawyers.distinct().size != lawyers.size) throw ClientProblem("Un abogado aparece dos veces.")
        if (draft.clientPersonId in lawyers) throw ClientProblem("El cliente no puede ser también abogado del caso.")
        if (draft.managerPersonId !in lawyers) throw ClientProblem("El responsable debe ser uno de los abogados del caso.")
        // With 3 lawyers, only thresholds 1, 2 and 3 pass.
        if (draft.threshold !in 1..lawyers.size) throw ClientProblem("El umbral debe estar entre 1 y el número de abogados.")
        if (draft.sharingMode !in listOf("joint", "direct")) throw ClientProblem("Modo de reparto desconocido.")
        // Firm limits apply only once global is loaded, and the minimum threshold applies only in
        // joint mode.
        mutableState.value.global?.let {
            if (lawyers.size > it.maxLawyers) throw ClientProblem("El caso excede el máximo de ${it.maxLawyers} abogados del despacho.")
            if (draft.sharingMode == "joint" && draft.threshold < it.minThreshold) {
                throw ClientProblem("El umbral es menor que el mínimo de ${it.minThreshold} del despacho.")
            }
        }
    }

    /**
     * Any IllegalArgumentException from Encoding.hex marks the id invalid; other exceptions
     * propagate.
     */
    private fun validId(value: String): Boolean = try {
        Encoding.hex(value, 16)
        true
    } catch (_: IllegalArgumentException) {
        false
    }

    private companion object {
        /**
         * Requests add If-Match to this map with plus, which leaves the shared map unchanged.
         */
        val JSON_HEADERS = mapOf("Content-Type" to "application/json")
    }
}
