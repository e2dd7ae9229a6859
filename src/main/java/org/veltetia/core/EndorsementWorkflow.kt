/*
 * Keeps a person's endorsement signatures (SDENs) for document versions in local state until the
 * server admits them, then verifies what the server lists and reports the outcome in the view.
 * Pending entries live in the PublicClientState reached through current and save. Every change
 * reads that state fresh, writes a whole copy, and then pushes counters and notices through
 * update. An SDEN enters either through keepAuthorEndorsement, tied to an upload until
 * confirmUpload unties it, or through signOpened; submitAll then resolves the upload ties and PUTs
 * the rest, and recover sorts server refusals into retry, discard, rejection or alarm. refresh and
 * exportEvidence list the admitted signatures, verify them against the registered version and zero
 * the received byte arrays when done.
 */
package org.veltetia.core

import java.io.IOException

/** Asks the user to open the version again before signing. */
private const val REOPEN_TO_SIGN = "La apertura de esta versión ya no está registrada en este equipo. Ábrala de nuevo para firmar."

/** The server did not verify the signature and discarded it. */
private const val UNVERIFIED_PROBLEM = "El servidor no verificó la firma de conformidad y la descartó. Puede firmar de nuevo."

/**
 * Orquesta la firma de conformidad de versiones de documentos: guarda las firmas pendientes, las
 * envía, consulta y verifica las admitidas y exporta el paquete de evidencia.
 */
internal class EndorsementWorkflow(
  private val config: ProfileConfig,
  private val identity: Long,
  private val http: DocumentHttp,
  private val repository: DocumentRepository,
  private val current: () -> PublicClientState,
  private val save: (PublicClientState) -> Unit,
  private val update: ((DocumentView) -> DocumentView) -> Unit,
  private val view: () -> DocumentView,
  private val exportOpened: ((String, String, ByteArray) -> Unit) -> Unit,
  private val unpublished: () -> String?,
  private val cryptography: DocumentCryptography,
  private val entropy: ClientEntropy,
  /** Traza criptográfica; por defecto, la compartida. */
  private val trace: CryptoTrace = CryptoTrace.shared,
) {
  /** Verificación local de las firmas de conformidad. */
  private val verification = EndorsementVerification(config, identity, cryptography, trace)

  /**
   * Guarda como pendiente la firma de conformidad del autor ligada a una carga aún no publicada;
   * [confirmUpload] la libera cuando la carga queda publicada.
   */
  fun keepAuthorEndorsement(
    documentId: String,
    version: Long,
    uploadId: String,
    sden: ByteArray,
  ) {
    // The caller's sden array is always zeroed in the finally, even when a check throws, so the
    // caller must not reuse it after this call.
    try {
      // The results are discarded; these calls matter only when they throw for a malformed id,
      // which happens before anything is stored.
      Encoding.hex(documentId, 16)
      Encoding.hex(uploadId, 16)
      require(version > 0)

      // Each require throws IllegalArgumentException on a mismatch, so an SDEN for another
      // document, version or person is never kept.
      EndorsementResponses.validate(sden)
      require(EndorsementResponses.documentId(sden) == documentId)
      require(EndorsementResponses.version(sden) == version)
      require(EndorsementResponses.person(sden) == config.personId)
      // Only an SDEN whose role reads 2 is kept; any other role passes the checks above and is
      // dropped without error.
      if (EndorsementResponses.role(sden) == EndorsementRoles.LAWYER) {
        // At most one pending entry per document and version is kept for this person: a new SDEN
        // replaces the earlier one, with a fresh idempotency key, instead of adding a second.
        val existing = pendingFor(documentId, version)
        val pending =
          PendingEndorsement(
            documentId = documentId,
            version = version,
            personId = config.personId,
            idempotencyKey = entropy.action(),
            signedEndorsement = Encoding.base64(sden),
            uploadId = uploadId,
          )
        if (existing == null) {
          store(pending)
        } else {
          replace(existing, pending)
        }
      }
    } finally {
      sden.fill(0)
    }
  }

  /**
   * La carga con que se firmó quedó publicada: quita el vínculo con ella de las pendientes para
   * que se envíen.
   */
  fun confirmUpload(uploadId: String) {
    val state = current()
    // Nothing is saved when no entry carries this upload id. Otherwise every entry with it has
    // uploadId cleared, which makes it eligible for the second loop of submitAll.
    if (state.pendingEndorsements.any { it.uploadId == uploadId }) {
      save(
        state.copy(
          pendingEndorsements = state.pendingEndorsements.map { entry ->
            if (entry.uploadId == uploadId) entry.copy(uploadId = null) else entry
          },
        ),
      )
    }
  }

  /**
   * Reenvía las firmas de conformidad pendientes; sin pendientes solo refresca el contador y las
   * alarmas. Devuelve el primer aviso de rechazo o `null`.
   */
  fun submitPending(): String? {
    // With nothing of this person's pending there is no network call; the counter is forced to
    // zero and the alarms are re-read.
    if (mine().isEmpty()) {
      update { it.copy(pendingEndorsements = 0, endorsementAlarms = alarms()) }
      return null
    }
    val notice = try {
      submitAll().firstOrNull()
    } catch (failure: Throwable) {
      update { it.copy(pendingEndorsements = resendable(), endorsementAlarms = alarms()) }
      throw failure
    }
    update { it.copy(pendingEndorsements = resendable(), endorsementAlarms = alarms()) }
    val mineNotice = mine().firstOrNull { it.rejection != null }?.rejection
    // Precedence is a notice from this run, then a stored rejection, then a generic text. For
    // example, with no notices, no rejection and one entry still tied to an unpublished upload,
    // resendable is 1 and the view says the signature will be sent on publishing. Only the first
    // two kinds are returned; the generic texts stay in the view.
    val message = notice ?: mineNotice ?: if (resendable() > 0) {
      "La firma de conformidad se enviará al publicar la carga pendiente."
    } else {
      "Firmas de conformidad pendientes enviadas."
    }
    update { it.copy(pendingEndorsements = resendable(), message = message) }
    return notice ?: mineNotice
  }

  /**
   * Firma la versión abierta en este dispositivo, guarda la SDEN como pendiente antes de enviarla
   * y envía las pendientes; el aviso resultante queda en la vista.
   */
  fun signOpened() {
    // Only an opening with intent "open" may be signed; a rotation opening is refused before any
    // network call.
    val opened = view().openedVersion
      ?: throw ClientProblem("Abra la versión en este dispositivo antes de firmar.")
    if (opened.intent != "open") throw ClientProblem("Una apertura para rotar no permite firmar.")
    val documentId = opened.documentId
    val version = opened.version
    // An existing alarm for this version blocks a new signature; refresh alone sets the view's
    // status and notice.
    alarmFor(documentId, version)?.let {
      refresh(documentId, version)
      return
    }
    val existing = pendingFor(documentId, version)
    // El envío ya se rechazó en firme: se refresca la versión y se muestra el motivo.
    existing?.rejection?.let { text ->
      refresh(documentId, version)
      update { it.copy(message = text) }
      return
    }
    // When an entry without a rejection already exists, signing is skipped and the stored SDEN is
    // simply resent below.
    if (existing == null) {
      val listing = list(documentId, version)
      val required = listing.required.firstOrNull { it.personId == config.personId }
        ?: throw ClientProblem("Usted no es firmante requerido de esta versión.")
      // If the server already lists this person, nothing is signed. The "already signed" notice
      // appears only when local verification agreed; otherwise the notice left by refresh stands.
      if (listing.endorsed.any { it.personId == config.personId }) {
        refresh(documentId, version)
        if (ownVerified()) update { it.copy(message = "Usted ya firmó esta versión.") }
        return
      }

      // Un fallo al firmar se informa como apertura perdida; no se guarda nada.
      val sden = try {
        EndorsementTrace.sign(trace) {
          cryptography.endorse(identity, Encoding.hex(documentId, 16), version, required.role)
        }
      } catch (failure: RuntimeException) {
        throw ClientProblem(
          REOPEN_TO_SIGN,
        ).apply { initCause(failure) }
      }
      // The pending entry is built inside the try so the raw SDEN is zeroed whether the checks
      // pass or fail. store runs only after every require has passed.
      val pending = try {
        // La SDEN debe corresponder a este documento, versión, persona y rol antes de guardarse.
        EndorsementResponses.validate(sden)
        require(EndorsementResponses.documentId(sden) == documentId)
        require(EndorsementResponses.version(sden) == version)
        require(EndorsementResponses.person(sden) == config.personId)
        require(EndorsementResponses.role(sden) == required.role)
        PendingEndorsement(
          documentId = documentId,
          version = version,
          personId = config.personId,
          idempotencyKey = entropy.action(),
          signedEndorsement = Encoding.base64(sden),
        )
      } finally {
        sden.fill(0)
      }
      store(pending)
    }

    val notices = submitAll()
    // This is read after submitAll: a non-null value means the entry survived the send, either
    // rejected or left for retry.
    val remaining = pendingFor(documentId, version)
    // refresh runs before the alarm check so that, if recover turned this entry into an alarm, the
    // view already holds the divergence status and its notice.
    refresh(documentId, version)
    if (alarmFor(documentId, version) != null) return
    if (remaining != null) {
      update {
        it.copy(
          message = remaining.rejection
            ?: notices.firstOrNull()
            ?: "La firma de conformidad quedó pendiente de envío; reintente más tarde.",
        )
      }
      return
    }
    if (notices.isNotEmpty()) {
      update { it.copy(message = notices.first()) }
      return
    }

    // Si la vista ya muestra un problema, se conserva el aviso que dejó refresh.
    val status = view().endorsement
    if (status?.problem != null) return
    update {
      it.copy(
        message = if (ownVerified()) {
          "Firma de conformidad enviada y verificada."
        } else {
          "La firma se envió, pero el servidor todavía no la lista; actualice la versión."
        },
      )
    }
  }

  /**
   * Consulta las firmas de conformidad de la versión, las verifica en este dispositivo y deja el
   * estado y su aviso en la vista. Las SDEN recibidas y los commits se borran al terminar.
   */
  fun refresh(documentId: String, version: Long) {
    // The result is discarded; the call only guards the id format before the GET.
    Encoding.hex(documentId, 16)
    require(version > 0)
    val listing = list(documentId, version)
    val checked = checkAll(documentId, version, listing.endorsed)
    try {
      val openedVersion = view().openedVersion
      // The local opening counts as trusted only when it is this exact document and version and
      // was opened to read, not to rotate.
      val openTrusted = openedVersion != null &&
        openedVersion.documentId == documentId &&
        openedVersion.version == version &&
        openedVersion.intent == "open"
      val status = verification.status(
        documentId, version, listing, checked, openTrusted,
        pendingFor(documentId, version) != null,
        alarmFor(documentId, version) != null,
      )
      EndorsementTrace.compared(trace, checked, status)
      // A divergence notice takes precedence over everything. Otherwise full verification by both
      // parties wins, then the certificate notice, then the generic problem, then the plain
      // success text.
      val message = if (status.divergence) {
        status.problem ?: EndorsementVerification.DIVERGENCE_PROBLEM
      } else {
        when {
          status.completeVerified -> "Firmado por ambas partes; verificado en este dispositivo."
          // El aviso de certificado prima sobre el problema genérico.
          else -> status.certificateNotice ?: status.problem
            ?: "Firmas consultadas y verificadas en este dispositivo."
        }
      }
      update { it.copy(endorsement = status, pendingEndorsements = resendable(), message = message) }
    } finally {
      // Commits and received SDENs are zeroed after the view update, and also when status or
      // update throws.
      checked.forEach { it.commit?.fill(0) }
      listing.endorsed.forEach { it.sden.fill(0) }
    }
  }

  /**
   * Exporta el paquete de evidencia de la versión abierta: cada firma admitida con su
   * verificación, la firma divergente propia si hay alarma, la sal de evidencia y el documento
   * cifrado por archivo. [write] recibe los archivos del paquete.
   */
  fun exportEvidence(write: (Map<String, ByteArray>) -> Unit) {
    val opened = view().openedVersion
      ?: throw ClientProblem("Abra la versión en este dispositivo antes de exportar.")
    if (opened.intent != "open") throw ClientProblem("Una apertura para rotar no permite exportar evidencia.")
    val listing = list(opened.documentId, opened.version)
    // Here version is the registered version record, not the number; opened.version holds the
    // number.
    val version = repository.version(opened.documentId, opened.version)
    val material = EndorsementEvidence(opened.documentId, opened.version, version)
    try {
      val trust = repository.trust(emptyList())
      material.trust(trust)
      // Each admitted signature is added with its local check result; this person's own divergent
      // SDEN from an alarm is added separately.
      listing.endorsed.forEach { material.add(verification.check(version, trust, it)) }
      alarmFor(opened.documentId, opened.version)?.let {
        material.divergent(divergentItem(it))
      }
      material.salt(
        cryptography.evidenceSalt(identity, Encoding.hex(opened.documentId, 16), opened.version),
      )
      // El documento abierto entra cifrado por archivo, con nombre y tipo también cifrados.
      exportOpened { name, mime, bytes ->
        material.content(
          cryptography.fileEncode(name.encodeToByteArray(), mime.encodeToByteArray(), bytes),
        )
      }
      val files = EvidenceTrace.collect(trace) { material.files() }
      try {
        // Only an IOException from write is turned into a notice. The finally still wipes the
        // material and the SDENs, and any other exception propagates.
        write(files)
      } catch (_: IOException) {
        update { it.copy(message = "No se pudo guardar el paquete. Elija otra carpeta.") }
        return
      }
      EvidenceTrace.exported(trace, files, material.divergence)
      update {
        it.copy(
          message = "Paquete de evidencia guardado. Contiene el documento en claro; custódielo como el propio documento.",
        )
      }
    } finally {
      material.wipe()
      listing.endorsed.forEach { it.sden.fill(0) }
    }
  }

  /** Lista las firmas requeridas y admitidas de la versión. */
  private fun list(documentId: String, version: Long): EndorsementListing =
    EndorsementResponses.list(
      http.json("GET", EndorsementResponses.path(documentId, version)),
      documentId,
      version,
    )

  /** Verifica cada firma admitida contra la versión registrada y la confianza local. */
  private fun checkAll(
    documentId: String,
    version: Long,
    admitted: List<AdmittedEndorsement>,
  ): List<CheckedEndorsement> {
    // Empty input returns at once, without reading the registered version or the trust store.
    if (admitted.isEmpty()) return emptyList()
    val registered = repository.version(documentId, version)
    return try {
      val trust = repository.trust(emptyList())
      // The nested finally blocks zero the CRL and the envelope even when a check throws.
      try {
        admitted.map { verification.check(registered, trust, it) }
      } finally {
        trust.crl.fill(0)
      }
    } finally {
      registered.envelope.fill(0)
    }
  }

  /**
   * Resuelve las cargas de las pendientes ligadas a una y envía las demás que no tienen rechazo;
   * devuelve los avisos recogidos.
   */
  private fun submitAll(): List<String> {
    val notices = mutableListOf<String>()
    // This is read once before the loops; any entry tied to this id stays pending and untouched in
    // this run.
    val unpublishedUploadId = unpublished()
    for (pending in mine()) {
      val uploadId = pending.uploadId ?: continue
      if (uploadId == unpublishedUploadId) continue // su carga aún no se ha publicado
      resolveUpload(pending)?.let { notices += it }
    }
    // mine() is read again because the first loop may have removed entries or cleared their upload
    // ties. For example, an entry tied to an already published upload is confirmed above, its
    // uploadId becomes null, and it is sent in this same run.
    for (pending in mine()) {
      if (pending.rejection != null || pending.uploadId != null) continue
      submit(pending)?.let { notices += it }
    }
    return notices
  }

  /**
   * Consulta la carga ligada a una pendiente: si está publicada, la confirma; si da 404, descarta
   * la pendiente; ante otro fallo devuelve un aviso y se reintentará.
   */
  private fun resolveUpload(pending: PendingEndorsement): String? {
    val uploadId = checkNotNull(pending.uploadId)
    // Only HttpFailure is handled here; other exceptions reach the caller with the entry
    // unchanged.
    val body = try {
      http.json("GET", "/uploads/$uploadId")
    } catch (error: HttpFailure) {
      // A 404 drops the entry silently: no notice is returned for it.
      if (error.status == 404) {
        remove(pending)
        return null
      }
      return "No se pudo confirmar la publicación de su carga (HTTP ${error.status}); la firma de conformidad se reintentará."
    }
    // The result is unused; the call guards the response against this upload id, this device and
    // this entry before the tie is cleared.
    EndorsementResponses.publishedUpload(body, uploadId, config.deviceId, pending)
    // This clears the tie on every entry carrying this upload id, not only on this one.
    confirmUpload(uploadId)
    return null
  }

  /** Envía una SDEN guardada; distingue respuesta final, definitiva, divergente y recuperable. */
  private fun submit(pending: PendingEndorsement): String? {
    val body = try {
      // The stored idempotency key goes with every resend of the same entry, so repeated attempts
      // carry the same key.
      http.json(
        "PUT",
        EndorsementResponses.path(pending.documentId, pending.version) + "/" + pending.personId,
        EndorsementResponses.body(pending.signedEndorsement),
        pending.idempotencyKey,
        mapOf("Content-Type" to "application/json"),
      )
    } catch (failure: HttpFailure) {
      return recover(pending, failure)
    }
    val admitted = EndorsementResponses.endorsement(body, pending.documentId, pending.version)
    try {
      // The server must echo the same person and exactly the stored SDEN; a mismatch throws and
      // the entry stays pending.
      require(admitted.personId == pending.personId)
      require(Encoding.base64(admitted.sden) == pending.signedEndorsement)
    } finally {
      admitted.sden.fill(0)
    }
    remove(pending)
    return null
  }

  /**
   * Interpreta el rechazo del envío de una pendiente: conflicto de estado, rechazo final,
   * divergencia, firma no verificada o fallo que se reintentará.
   */
  private fun recover(pending: PendingEndorsement, failure: HttpFailure): String? {
    // Order matters: a 409 state_conflict is resolved by comparing commits before any generic
    // classification of the failure.
    if (failure.status == 409 && failure.code == "state_conflict") return resolveConflict(pending)
    EndorsementResponses.finalRejection(failure)?.let {
      remove(pending)
      return it
    }
    // The entry leaves the pending list and joins the alarms in one save, so it is never both
    // resent and alarmed.
    if (EndorsementResponses.divergence(failure)) {
      // Divergencia: la pendiente pasa a alarma.
      val alarm = EndorsementAlarm(
        pending.documentId,
        pending.version,
        pending.personId,
        pending.signedEndorsement,
      )
      val state = current()
      save(state.copy(pendingEndorsements = state.pendingEndorsements - pending, endorsementAlarms = state.endorsementAlarms + alarm))
      update {
        it.copy(
          endorsement = EndorsementVerification.withAlarm(it.endorsement, pending),
          pendingEndorsements = resendable(),
          endorsementAlarms = alarms(),
        )
      }
      return EndorsementVerification.DIVERGENCE_PROBLEM
    }
    if (EndorsementResponses.unverified(failure)) {
      remove(pending)
      return UNVERIFIED_PROBLEM
    }
    // Any other failure leaves the entry as it is, so the next submit run retries it with the same
    // idempotency key.
    return "No se pudo enviar una firma pendiente (HTTP ${failure.status}); se reintentará."
  }

  /**
   * Resuelve un state_conflict: si el servidor ya lista una firma propia verificada con el mismo
   * commit que la pendiente, esta se da por enviada; si no, la pendiente queda rechazada.
   */
  private fun resolveConflict(pending: PendingEndorsement): String? {
    val listing = list(pending.documentId, pending.version)
    val ownListed = listing.endorsed.filter { it.personId == pending.personId }
    // With no listed signature for this person, the entry is kept without a rejection and retried
    // later.
    if (ownListed.isEmpty()) {
      listing.endorsed.forEach { it.sden.fill(0) }
      return "El servidor informó un conflicto con su firma; se reintentará."
    }
    // The commit comes from the stored SDEN, so the comparison needs no new signature.
    val ownCommit = EndorsementResponses.commit(EndorsementResponses.decode(pending.signedEndorsement))
    val checked = checkAll(pending.documentId, pending.version, ownListed)
    try {
      // Both a verified check and equal commit bytes are required; a verified signature with a
      // different commit still marks the entry as rejected.
      if (checked.any { it.verified && it.commit != null && it.commit.contentEquals(ownCommit) }) {
        remove(pending)
        return null
      }
      // commit distinto o firma no verificada
      replace(
        pending,
        pending.copy(rejection = "El servidor guarda otra firma suya para esta versión que no coincide."),
      )
    } finally {
      checked.forEach { it.commit?.fill(0) }
      listing.endorsed.forEach { it.sden.fill(0) }
    }
    // This is returned after the finally has zeroed commits and SDENs. The stored rejection
    // carries the same text, and resendable no longer counts the entry.
    return "El servidor guarda otra firma suya para esta versión que no coincide."
  }

  /** Hay una firma de conformidad mía, verificada en este dispositivo, en la vista. */
  private fun ownVerified(): Boolean =
    view().endorsement?.signers?.any { it.personId == config.personId && it.verified } == true

  // ── persistencia local ────────────────────────────────────────────────────────────────────

  private fun mine(): List<PendingEndorsement> = current().pendingEndorsements.filter {
    // State may hold entries of other persons; every count and send here considers only this
    // person's.
    it.personId == config.personId
  }

  /**
   * Returns the first match. store is reached only when no entry exists, and keepAuthorEndorsement
   * replaces rather than adds, so one entry per version is expected.
   */
  private fun pendingFor(documentId: String, version: Long): PendingEndorsement? = mine().firstOrNull {
    it.documentId == documentId && it.version == version
  }

  private fun alarms(): List<EndorsementAlarm> = current().endorsementAlarms.filter {
    it.personId == config.personId
  }

  /**
   * The same rule holds for alarms: only this person's count, and the first match per document and
   * version is returned.
   */
  private fun alarmFor(documentId: String, version: Long): EndorsementAlarm? = alarms().firstOrNull {
    it.documentId == documentId && it.version == version
  }

  /**
   * Reconstruye como firma admitida la SDEN divergente de una alarma, con rol y perfil leídos de
   * la propia SDEN y el certificado de firma local.
   */
  private fun divergentItem(alarm: EndorsementAlarm): AdmittedEndorsement {
    // Role and profile are read from the stored SDEN itself. The device is this one, and the
    // certificate is the local signing certificate, which must exist or the export fails.
    val sden = EndorsementResponses.decode(alarm.signedEndorsement)
    val certificate = current().certificates?.signing ?: error("Faltan los certificados.")
    return AdmittedEndorsement(
      personId = alarm.personId,
      deviceId = config.deviceId,
      role = EndorsementResponses.role(sden),
      profile = EndorsementResponses.profile(sden),
      serverTime = 0,
      sden = sden,
      signingCertificate = Encoding.base64(certificate, 4096),
    )
  }

  /** Pendientes que aún se reenviarán; las ya rechazadas no cuentan. */
  private fun resendable(): Int = mine().count { it.rejection == null }

  /**
   * Every mutation reads the state fresh, saves a full copy and then refreshes the counter, so the
   * view's count follows the stored list.
   */
  private fun store(pending: PendingEndorsement) {
    val state = current()
    save(state.copy(pendingEndorsements = state.pendingEndorsements + pending))
    update { it.copy(pendingEndorsements = resendable()) }
  }

  private fun remove(pending: PendingEndorsement) {
    val state = current()
    // The minus operator drops only the first entry equal by value.
    save(state.copy(pendingEndorsements = state.pendingEndorsements - pending))
    update { it.copy(pendingEndorsements = resendable()) }
  }

  /**
   * Every entry equal to old is replaced, and the order of the list is kept.
   */
  private fun replace(old: PendingEndorsement, new: PendingEndorsement) {
    val state = current()
    save(
      state.copy(
        pendingEndorsements = state.pendingEndorsements.map { if (it == old) new else it },
      ),
    )
    update { it.copy(pendingEndorsements = resendable()) }
  }
}
