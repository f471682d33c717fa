/*
 * Shows a move-in report's rooms in a list framed by a title row and a Finish row, and handles
 * signing the report. Rooms are reloaded from the Application's current report on each resume, so
 * edits made in the room screen appear on return. Tapping a room opens that room's screen. Finish
 * overlays a sign-and-submit fragment, and this activity, as its submit listener, uploads the
 * signature and closes once the server reports success.
 */
package com.garberen.android.ui.moveinreport.summary

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.api.SuccessResponse
import com.garberen.android.network.moveinreport.MoveInReportApi
import com.garberen.android.model.MoveInReport
import com.garberen.android.model.MoveInReportRoom
import com.garberen.android.ui.moveinreport.MoveInReportRoomActivity
import com.garberen.android.ui.sharedcomponents.SignAndSubmitDialogFragment
import com.garberen.android.util.BrandedActivity
import com.garberen.android.util.toast
import com.garberen.android.util.toRequestBody
import com.garberen.onelakeplace.R
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator
import kotlinx.android.synthetic.main.activity_move_in_report_summary.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoveInReportSummaryActivity : BrandedActivity(), SignAndSubmitDialogFragment.OnSubmitListener {

    override val screenName = "Move In Report Summary"

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, MoveInReportSummaryActivity::class.java)
        }
    }

    private val api = MoveInReportApi.create()
    private val roomsAdapter: RoomsAdapter = RoomsAdapter { onRoomClick(it) }
    /**
     * Created on first use. cancelable(false) keeps the user from dismissing it while the
     * signature upload is pending.
     */
    private val savingDialog by lazy {
        MaterialDialog(this).apply {
            this.message(R.string.dialog_content_saving)
            cancelable(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_in_report_summary)

        // SummaryAdapter wraps roomsAdapter, so the recycler gets the header, rooms and footer
        // while roomsAdapter alone holds the room list.
        val moveInReportRoomsAdapter = SummaryAdapter(roomsAdapter) { onFinishClick() }
        roomsRecycler.adapter = moveInReportRoomsAdapter
        roomsRecycler.layoutManager = LinearLayoutManager(this)

        val dividerDrawable =
            ContextCompat.getDrawable(this, R.drawable.list_divider)
        val divider = SimpleListDividerDecorator(dividerDrawable, true)
        roomsRecycler.addItemDecoration(divider)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismissed here so the dialog's window is not left attached to a destroyed activity.
        if (savingDialog.isShowing)
            savingDialog.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only at creation, so rooms changed in MoveInReportRoomActivity
        // are shown again. The whole list is replaced, hence the full notify.
        roomsAdapter.rooms = moveInReport.rooms
        roomsAdapter.notifyDataSetChanged()
    }

    private fun onRoomClick(room: MoveInReportRoom) {
        startActivity(MoveInReportRoomActivity.createRoomIntent(
            context = this, roomId = room.id, firstRunThrough = false
        ))
    }

    override fun onSubmit(signature: Bitmap, residentSelfServePackageId: String) {
        savingDialog.show()
        val signatureBody = signature.toRequestBody()
        // Both callbacks hide the dialog. The activity finishes only when the HTTP status is
        // successful and the body reports success; any other response leaves the screen open with
        // no message.
        api.signChecklist(moveInReport.templateId, signatureBody).enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                savingDialog.hide()

                if (response.isSuccessful && response.body()?.success == true) {
                    toast("Move In checklist signed successfully")
                    finish()
                }
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                savingDialog.hide()
                t.printStackTrace()
                toast("Error signing checklist")
            }
        })
    }

    /**
     * Reads the Application's report on every access and throws IllegalStateException when none is
     * set.
     */
    private val moveInReport: MoveInReport
        get() = Application.getInstance().run {
            moveInReport ?: throw IllegalStateException("No MoveInReport to show")
        }

    private fun onFinishClick() {
        val signatureScreen = SignAndSubmitDialogFragment.newInstance(Application.getInstance().currentBuilding.legalText.orEmpty())
        supportFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            // Added over the whole content view with a back-stack entry, so Back removes the
            // signature screen and returns to this list.
            add(android.R.id.content, signatureScreen, "fragment_sign_and_submit")
            addToBackStack(null)
            commit()
        }
    }
}
