package app.media

/** Request codes of the camera and gallery pickers, answered in SecureBaseActivity.onActivityResult. */
object RequestCodes {
    const val REQUEST_CAMERA = 1001
    const val REQUEST_GALLERY = 1002
}
