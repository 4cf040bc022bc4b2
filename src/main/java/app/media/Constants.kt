package app.media

import android.text.InputType

/**
 * Fixed ids and keys shared by the tables and screens. The shop itself stands as the party -1 in
 * buyer_id / seller_id / payer_id / receiver_id (a purchase has the shop as buyer, a sale as seller),
 * and so does a party left empty (no customer, no seller, cash).
 */
object Constants {
    const val SELF_PERSON_ID = -1L
    /** The ids a record keeps when its row was not found. */
    const val deletedId = 0L

    /** Intent extra of a draft payment or cheque, also the info text that marks draft rows. */
    const val IS_DRAFT = "is_draft"

    /** pay_recive type of a payment (the shop pays); other types are receipts. */
    const val PAY_TYPE = 1

    const val textInputType = InputType.TYPE_CLASS_TEXT

    // keys of the contact-us texts on the server (actions.php, action=getContactUs)
    const val CONTACT_US_KEY = "contact_us"
    const val DEFAULT_CONTACT_KEY = "contact_us_default"
    const val AFGHANISTAN_CONTACT_KEY = "contact_us_afghanistan"
    const val CONTACT_KEY_B = "contact_us_b"
    const val CONTACT_KEY_C = "contact_us_c"
    const val CONTACT_KEY_E = "contact_us_e"
    const val CONTACT_KEY_F = "contact_us_f"
}
