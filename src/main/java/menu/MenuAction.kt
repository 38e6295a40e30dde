/*
 * One row of a slot's action menu: its label and what it does.
 */
package menu

import app.dialog.AnchoredActionDialog

typealias MenuAction = AnchoredActionDialog.ManageAction
