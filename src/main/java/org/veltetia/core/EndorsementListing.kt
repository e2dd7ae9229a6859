/*
 * Holds a sharing mode, the required signers and the admitted endorsements.
 */
package org.veltetia.core

public class EndorsementListing(
    public val sharingMode: String,
    public val required: List<RequiredSigner>,
    public val endorsed: List<AdmittedEndorsement>,
)
