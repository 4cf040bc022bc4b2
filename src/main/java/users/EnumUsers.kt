package users

import app.marketer.PermissionManager

/**
 * The stock permission keys of a marketer (sub-user) and their check. getAccess answers as
 * PermissionManager.hasAccess does: true when the marketer is limited on that record.
 */
object EnumUsers {
    val EDIT_INPUT: String get() = PermissionManager._EDIT_INPUT_PERMISSION
    val EDIT_OUTPUT: String get() = PermissionManager._EDIT_OUTPUT_PERMISSION
    val ADD_INPUT: String get() = PermissionManager._ADD_INPUT_PERMISSION
    val ADD_OUTPUT: String get() = PermissionManager._ADD_OUTPUT_PERMISSION

    fun getAccess(key: String, id: Long): Boolean = PermissionManager.hasAccess(key, id)
}
