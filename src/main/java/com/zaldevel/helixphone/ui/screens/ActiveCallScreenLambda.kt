/*
 * Exposes the active-call screen as a plain function of a Composer and a change mask, so
 * activeCallScreen and its twenty-one inputs can be handed around as one object. Each invoke
 * builds a composable block over the captured fields and runs it at once with the caller's
 * composer and flags.
 */
package com.zaldevel.helixphone.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.zaldevel.helixphone.models.CallStateInfo

class ActiveCallScreenLambda(
    val callInfo: CallStateInfo,
    val secondCallInfo: CallStateInfo?,
    val muted: Boolean,
    val held: Boolean,
    val speakerOn: Boolean,
    val recording: Boolean,
    val title: String,
    val onHangUp: () -> Unit,
    val onMute: () -> Unit,
    val onSpeaker: () -> Unit,
    val onHold: () -> Unit,
    val onDtmf: (String) -> Unit,
    val onTransfer: (String) -> Unit,
    val onContact: (String) -> Unit,
    val onAnswer: () -> Unit,
    val onReject: () -> Unit,
    val onRecord: () -> Unit,
    val onBack: () -> Unit,
    val labelRes: Int,
    val iconRes: Int,
    val tintRes: Int,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // The block is rebuilt on every invoke and makes no skip test, so activeCallScreen runs
        // each time with the fields as constructed, including a null secondCallInfo.
        composableLambdaInstance(-1386043516, false, @Composable {
            activeCallScreen(callInfo, secondCallInfo, muted, held, speakerOn, recording, title, onHangUp, onMute, onSpeaker, onHold, onDtmf, onTransfer, onContact, onAnswer, onReject, onRecord, onBack, labelRes, iconRes, tintRes)
        }).invoke(composer, changed)
    }
}
