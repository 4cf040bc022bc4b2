package users

import app.marketer.PermissionManager

/**
 * The stock permission keys of a marketer (sub-user) and their check. isDenied answers as
 * PermissionManager.isDenied does: true when the marketer is limited on that record.
 */
object EnumUsers {
    val EDIT_INPUT: String get() = PermissionManager._EDIT_INPUT_PERMISSION
    val EDIT_OUTPUT: String get() = PermissionManager._EDIT_OUTPUT_PERMISSION
    val ADD_INPUT: String get() = PermissionManager._ADD_INPUT_PERMISSION
    val ADD_OUTPUT: String get() = PermissionManager._ADD_OUTPUT_PERMISSION

    fun isDenied(key: String, id: Long): Boolean = PermissionManager.isDenied(key, id)
}
