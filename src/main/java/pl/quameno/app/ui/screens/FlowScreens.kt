/*
 * Compose screens for a device setup and work-recording flow: token registration, six-face sensor
 * calibration and its result, tablet mounting, daily calibration, session start, and a running
 * session with work-state buttons and an elapsed-time clock. Screens take a state object or flags
 * plus callbacks, build their layout through FlowPage with an actions slot and a content slot, and
 * report user choices only by calling those callbacks. Progress types such as FaceProgress and
 * CalibrationProgress are turned into percentages, colours and hint texts here. The only local
 * state is the end-session dialog flag in RunningScreen and the ticking clock in SessionTimer,
 * while DailyCalibrationScreen moves on by itself after showing a finished result.
 * OperationalWarnings is shared by the start and running screens so both show the same storage and
 * location warnings.
 */
package pl.quameno.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pl.quameno.app.BuildConfig
import pl.quameno.app.OperationalUiState
import pl.quameno.app.R
import pl.quameno.app.WorkState
import pl.quameno.app.calibration.CalibrationProgress
import pl.quameno.app.calibration.CalibrationUiState
import pl.quameno.app.calibration.FaceFailure
import pl.quameno.app.calibration.FaceProgress
import pl.quameno.app.calibration.SixAxisStep
import pl.quameno.app.calibration.SixAxisUiState
import pl.quameno.app.ui.components.FlowBody
import pl.quameno.app.ui.components.FlowPage
import pl.quameno.app.ui.components.FlowTitle
import pl.quameno.app.ui.components.HeroIcon
import pl.quameno.app.ui.components.HeroKind
import pl.quameno.app.ui.components.CheckMark
import pl.quameno.app.ui.components.MountIllustration
import pl.quameno.app.ui.components.PrimaryActionButton
import pl.quameno.app.ui.components.SecondaryActionButton
import pl.quameno.app.ui.components.SixAxisIllustration
import pl.quameno.app.ui.components.StepDots
import pl.quameno.app.ui.components.MarkScreenShown
import pl.quameno.app.ui.components.debounced
import pl.quameno.app.ui.theme.navy
import pl.quameno.app.ui.theme.stateDriving
import pl.quameno.app.ui.theme.stateLoading
import pl.quameno.app.ui.theme.stateUnloading
import pl.quameno.app.ui.theme.stateWaiting
import pl.quameno.app.ui.theme.success
import kotlin.math.roundToInt

/**
 * How long a Finished daily calibration result stays on screen before onFinished is called without
 * user input.
 */
private const val DAILY_RESULT_VISIBLE_MS = 1_200L
/**
 * Fraction of the way from the base work-state colour toward black used for the selected button:
 * 0.20 gives a colour 20% darker.
 */
private const val PRESSED_DARKEN = 0.20f
/**
 * Selected work-state buttons are drawn at 97% of their size to look pressed in.
 */
private const val PRESSED_SCALE = 0.97f

/**
 * Single-action screen; the only way forward is the scan button, which calls onScan.
 */
@Composable
fun RegisterScreen(onScan: () -> Unit, modifier: Modifier = Modifier) {
    FlowPage(modifier, actions = {
        PrimaryActionButton(stringResource(R.string.scan_production_token), onScan)
    }) {
        FlowTitle(stringResource(R.string.production_token_setup_required))
        FlowBody(stringResource(R.string.production_token_setup_description))
    }
}

@Composable
fun RegisteredScreen(onNext: () -> Unit, modifier: Modifier = Modifier) {
    FlowPage(modifier, actions = {
        PrimaryActionButton(stringResource(R.string.next), onNext)
    }) {
        FlowTitle(stringResource(R.string.device_registered))
        FlowBody(stringResource(R.string.device_registered_description))
    }
}

/**
 * Exhaustive when with no else branch, so a new SixAxisStep value will not compile until it gets a
 * label here and an instruction below.
 */
private fun SixAxisStep.labelRes(): Int = when (this) {
    SixAxisStep.FACE_UP -> R.string.six_axis_face_up
    SixAxisStep.FACE_DOWN -> R.string.six_axis_face_down
    SixAxisStep.RIGHT_SIDE_DOWN -> R.string.six_axis_right_side_down
    SixAxisStep.LEFT_SIDE_DOWN -> R.string.six_axis_left_side_down
    SixAxisStep.TOP_SIDE_DOWN -> R.string.six_axis_top_side_down
    SixAxisStep.BOTTOM_SIDE_DOWN -> R.string.six_axis_bottom_side_down
}

private fun SixAxisStep.instructionRes(): Int = when (this) {
    SixAxisStep.FACE_UP -> R.string.six_axis_face_up_instruction
    SixAxisStep.FACE_DOWN -> R.string.six_axis_face_down_instruction
    SixAxisStep.RIGHT_SIDE_DOWN -> R.string.six_axis_right_side_down_instruction
    SixAxisStep.LEFT_SIDE_DOWN -> R.string.six_axis_left_side_down_instruction
    SixAxisStep.TOP_SIDE_DOWN -> R.string.six_axis_top_side_down_instruction
    SixAxisStep.BOTTOM_SIDE_DOWN -> R.string.six_axis_bottom_side_down_instruction
}

/**
 * Measuring and Moving carry their own fraction and Done counts as full, while every other
 * variant, such as WrongFace, Settling or Failed, shows as an empty bar and 0%.
 */
private fun FaceProgress.fraction(): Double = when (this) {
    is FaceProgress.Measuring -> fraction
    is FaceProgress.Moving -> fraction
    is FaceProgress.Done -> 1.0
    else -> 0.0
}

/**
 * Renders one step of the six-face calibration from SixAxisUiState; the current FaceProgress
 * drives the header percent, the bar colour and the hint line, and the forward button stays
 * disabled until the step is done.
 */
@Composable
fun SixAxisScreen(
    state: SixAxisUiState,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onFinish: () -> Unit,
    onRetryStep: () -> Unit,
    onCancel: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    MarkScreenShown(state.stepIndex)
    val progress = state.progress
    // Rounded to the nearest whole percent, so a fraction of 0.456 becomes 45.6 and then 46.
    val percent = (progress.fraction() * 100).roundToInt()
    // Moving drives the red header text, the red bar and the moving hint, though the bar turns
    // green instead once stepDone is set.
    val moving = progress is FaceProgress.Moving
    FlowPage(modifier, actions = {
        if ((progress as? FaceProgress.Failed)?.reason == FaceFailure.SENSOR_UNAVAILABLE) {
            SecondaryActionButton(stringResource(R.string.six_axis_retry_step), onRetryStep)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // On the first step Back cancels the flow; it is disabled when there
            // is no cancel handler.
            SecondaryActionButton(
                text = stringResource(R.string.back),
                onClick = if (state.stepIndex == 0) onCancel ?: {} else onBack,
                modifier = Modifier.weight(1f),
                enabled = state.stepIndex > 0 || onCancel != null,
            )
            // On the last step the button finishes the flow instead of advancing, and either way
            // it stays disabled until stepDone, so a face cannot be skipped.
            PrimaryActionButton(
                text = stringResource(if (state.isLastStep) R.string.finish else R.string.next),
                onClick = if (state.isLastStep) onFinish else onNext,
                modifier = Modifier.weight(1f),
                enabled = state.stepDone,
            )
        }
    }) {
        FlowTitle(stringResource(R.string.six_axis_title))
        // Dot count comes from the enum, so it always matches the number of steps, with the
        // zero-based current index passed along.
        StepDots(SixAxisStep.entries.size, state.stepIndex)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Format arguments are the one-based step number, the total, the step label and the
            // percent; stepIndex 2 of six steps is shown as 3 and 6.
            Text(
                text = stringResource(
                    R.string.six_axis_step_header,
                    state.stepIndex + 1,
                    SixAxisStep.entries.size,
                    stringResource(state.step.labelRes()),
                    percent,
                ),
                color = if (moving) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            if (state.stepDone) CheckMark()
        }
        // The lambda reads the fraction at draw time; colour priority is done over moving over the
        // default primary.
        LinearProgressIndicator(
            progress = { progress.fraction().toFloat() },
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            color = when {
                state.stepDone -> success
                moving -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.primary
            },
        )
        SixAxisIllustration(state.step)
        FlowBody(stringResource(state.step.instructionRes()))
        // Hint precedence: sensor unavailable first, then moving, wrong face, settling; any other
        // progress shows no hint line.
        val hint = when {
            (progress as? FaceProgress.Failed)?.reason == FaceFailure.SENSOR_UNAVAILABLE ->
                R.string.six_axis_sensor_unavailable
            moving -> R.string.six_axis_moving
            progress is FaceProgress.WrongFace -> R.string.six_axis_wrong_face
            progress is FaceProgress.Settling -> R.string.six_axis_preparing
            else -> null
        }
        // Only the settling hint uses the neutral colour; every other hint is shown as an error.
        if (hint != null) {
            FlowBody(
                stringResource(hint),
                color = if (progress is FaceProgress.Settling) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
        }
    }
}

/**
 * The success flag alone chooses the icon, title, description and the single button, which either
 * continues or restarts calibration.
 */
@Composable
fun SixAxisResultScreen(
    success: Boolean,
    onNext: () -> Unit,
    onTryAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    MarkScreenShown(success)
    FlowPage(modifier, actions = {
        if (success) PrimaryActionButton(stringResource(R.string.next), onNext)
        else PrimaryActionButton(stringResource(R.string.try_again), onTryAgain)
    }) {
        HeroIcon(if (success) HeroKind.SUCCESS else HeroKind.FAILURE)
        FlowTitle(
            stringResource(
                if (success) R.string.calibration_successful
                else R.string.calibration_failed_title,
            ),
        )
        FlowBody(
            stringResource(
                if (success) R.string.calibration_successful_description
                else R.string.calibration_failed_description,
            ),
        )
    }
}

/**
 * Always highlights the first dot, so this screen opens a sequence of stepCount steps.
 */
@Composable
fun MountTabletScreen(stepCount: Int, onNext: () -> Unit, modifier: Modifier = Modifier) {
    FlowPage(modifier, actions = {
        PrimaryActionButton(stringResource(R.string.next), onNext)
    }) {
        StepDots(stepCount, 0)
        MountIllustration()
        FlowTitle(stringResource(R.string.mount_tablet_title))
        FlowBody(stringResource(R.string.mount_tablet_description))
    }
}

/**
 * Shows the daily calibration screen; the Calibrate button starts it, progress shows while
 * running, and a finished result is shown for DAILY_RESULT_VISIBLE_MS before onFinished is called.
 */
@Composable
fun DailyCalibrationScreen(
    state: CalibrationUiState,
    onCalibrate: () -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Show the finished result briefly, then continue automatically.
    LaunchedEffect(state) {
        // The effect is keyed on state, so if state changes during the delay the coroutine is
        // cancelled and onFinished is not called; an equal Finished value does not restart the
        // wait.
        if (state is CalibrationUiState.Finished) {
            delay(DAILY_RESULT_VISIBLE_MS)
            onFinished()
        }
    }
    // Calibrate is enabled only in Idle, so it cannot be pressed again while Running or Finished.
    FlowPage(modifier, actions = {
        PrimaryActionButton(
            text = stringResource(R.string.calibrate),
            onClick = onCalibrate,
            enabled = state == CalibrationUiState.Idle,
        )
        Text(
            text = stringResource(R.string.daily_calibration_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth(),
        )
    }) {
        // Hard-coded as the second of three dots, independent of the stepCount given to
        // MountTabletScreen.
        StepDots(3, 1)
        // Only a Done progress counts as success; any other finished progress shows the failure
        // icon.
        if (state is CalibrationUiState.Finished) {
            HeroIcon(
                if (state.progress is CalibrationProgress.Done) HeroKind.SUCCESS else HeroKind.FAILURE,
            )
        } else {
            HeroIcon(HeroKind.TARGET)
        }
        FlowTitle(stringResource(R.string.daily_calibration_title))
        FlowBody(stringResource(R.string.daily_calibration_description))
        when (state) {
            CalibrationUiState.Idle -> Unit
            is CalibrationUiState.Running -> {
                // Only Measuring progress carries a fraction and a moving flag; any other progress
                // while running shows 0% and is treated as not moving.
                val progress = state.progress as? CalibrationProgress.Measuring
                val percent = ((progress?.fraction ?: 0.0) * 100).roundToInt()
                val moving = progress?.moving == true
                Text(
                    text = stringResource(
                        if (moving) R.string.daily_calibration_moving
                        else R.string.daily_calibration_progress,
                        percent,
                    ),
                    color = if (moving) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
                LinearProgressIndicator(
                    progress = { progress?.fraction?.toFloat() ?: 0f },
                    modifier = Modifier
                        .widthIn(max = 420.dp)
                        .fillMaxWidth(),
                    color = if (moving) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.primary,
                )
            }
            is CalibrationUiState.Finished -> Text(
                text = stringResource(
                    if (state.progress is CalibrationProgress.Done) R.string.daily_calibration_done
                    else R.string.daily_calibration_skipped,
                ),
                color = if (state.progress is CalibrationProgress.Done) {
                    success
                } else {
                    MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * locationWarning is a string resource id shown as an error when not null; each storage problem
 * adds its own error line, so up to three lines can appear.
 */
@Composable
private fun OperationalWarnings(uiState: OperationalUiState, locationWarning: Int?) {
    if (locationWarning != null) {
        FlowBody(stringResource(locationWarning), MaterialTheme.colorScheme.error)
    }
    if (!uiState.storage.canRecord) {
        FlowBody(stringResource(R.string.storage_recording_paused), MaterialTheme.colorScheme.error)
    }
    // The segment count is passed as the format argument, and nothing is shown while it is zero.
    if (uiState.storage.problemSegments > 0) {
        FlowBody(
            stringResource(R.string.problem_segments, uiState.storage.problemSegments),
            MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * While time sync runs the start button is disabled and relabelled; a failed sync only adds an
 * error line and does not block starting.
 */
@Composable
fun StartSessionScreen(
    uiState: OperationalUiState,
    locationWarning: Int?,
    onStartSession: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowPage(modifier, actions = {
        val synchronizing = uiState.isSynchronizingTime
        PrimaryActionButton(
            stringResource(
                if (synchronizing) R.string.time_sync_in_progress else R.string.start_session,
            ),
            onStartSession,
            enabled = !synchronizing,
        )
    }) {
        FlowTitle(stringResource(R.string.start_session_title))
        FlowBody(stringResource(R.string.start_session_description))
        if (uiState.timeSyncFailed) {
            FlowBody(stringResource(R.string.time_sync_failed), MaterialTheme.colorScheme.error)
        }
        OperationalWarnings(uiState, locationWarning)
    }
}

/**
 * Exhaustive mapping of each work state to its theme colour, used as the base for WorkStateButton.
 */
private fun WorkState.color(): Color = when (this) {
    WorkState.LOADING -> stateLoading
    WorkState.DRIVING -> stateDriving
    WorkState.WAITING -> stateWaiting
    WorkState.UNLOADING -> stateUnloading
}

@Composable
private fun WorkStateButton(state: WorkState, selected: Boolean, onClick: () -> Unit) {
    val baseColor = state.color()
    // Animates between the base colour and the darkened one when selection changes, instead of
    // jumping.
    val containerColor by animateColorAsState(
        targetValue = if (selected) lerp(baseColor, Color.Black, PRESSED_DARKEN) else baseColor,
        label = "work-state-color",
    )
    // Scaling is applied in graphicsLayer, so only the drawn size shrinks and the layout space
    // stays the same.
    val scale by animateFloatAsState(
        targetValue = if (selected) PRESSED_SCALE else 1f,
        label = "work-state-scale",
    )
    val shape = RoundedCornerShape(18.dp)
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .then(
                if (selected) {
                    // Inner shadow along the top edge gives the selected button a pressed-in look.
                    Modifier
                        .clip(shape)
                        .drawWithContent {
                            drawContent()
                            // The gradient runs from 35% black at the top edge to transparent 14
                            // dp down, clipped to the rounded shape so the shadow follows the
                            // corners.
                            drawRect(
                                brush = Brush.verticalGradient(
                                    colorStops = arrayOf(
                                        0f to Color.Black.copy(alpha = 0.35f),
                                        1f to Color.Transparent,
                                    ),
                                    endY = 14.dp.toPx(),
                                ),
                            )
                        }
                } else {
                    // Unselected buttons get no extra drawing.
                    Modifier
                },
            )
            .semantics { this.selected = selected },
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = Color.White,
        ),
        elevation = if (selected) {
            // A selected button is flat; unselected ones are raised at 6 dp and drop to 1 dp while
            // pressed.
            ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp)
        } else {
            ButtonDefaults.buttonElevation(defaultElevation = 6.dp, pressedElevation = 1.dp)
        },
    ) {
        Text(
            text = if (selected) {
                // The selected state's label is wrapped in the active-state text, while others
                // show the plain label.
                stringResource(R.string.active_work_state, stringResource(state.labelRes))
            } else {
                stringResource(state.labelRes)
            },
            fontSize = 23.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * Shows the recording session: elapsed time, warnings, one button per visible work state, and an
 * end-session button that asks for confirmation first.
 */
@Composable
fun RunningScreen(
    uiState: OperationalUiState,
    visibleStates: List<WorkState>,
    locationWarning: Int?,
    onRecordWorkState: (WorkState) -> Unit,
    onEndSession: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember rather than rememberSaveable, so the open dialog resets if the
    // composition is recreated.
    var confirmEnd by remember { mutableStateOf(false) }
    // This button only opens the confirmation dialog; the session ends only from the dialog's
    // confirm button.
    FlowPage(modifier, actions = {
        Button(
            onClick = debounced { confirmEnd = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 57.dp),
            shape = RoundedCornerShape(36.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = navy,
                contentColor = Color.White,
            ),
        ) { Text(stringResource(R.string.end_session), fontWeight = FontWeight.Bold) }
    }) {
        Text(
            text = stringResource(R.string.session_recording),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
        SessionTimer(uiState.recordingStartedAtMs)
        OperationalWarnings(uiState, locationWarning)
        Column(
            modifier = Modifier
                .widthIn(max = 670.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Buttons appear in the order of visibleStates; selection compares the enum name with
            // selectedStateName, so a null or unknown name selects none.
            for (state in visibleStates) {
                WorkStateButton(
                    state = state,
                    selected = state.name == uiState.selectedStateName,
                    onClick = debounced { onRecordWorkState(state) },
                )
            }
        }
    }
    // Confirming closes the dialog before calling onEndSession; dismissing or cancelling only
    // closes it.
    if (confirmEnd) {
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            text = { Text(stringResource(R.string.end_session_confirmation)) },
            confirmButton = {
                TextButton(onClick = debounced {
                    confirmEnd = false
                    onEndSession()
                }) {
                    Text(stringResource(R.string.end_session))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmEnd = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
}

/**
 * Shows the time elapsed since startedAtMs as hh:mm:ss, using its own clock that refreshes about
 * once a second.
 */
@Composable
private fun SessionTimer(startedAtMs: Long?) {
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on startedAtMs, so a new start time restarts the loop, which runs until the timer
    // leaves the composition.
    LaunchedEffect(startedAtMs) {
        // Budzenie zsynchronizowane do granic sekund.
        while (true) {
            nowMs.longValue = System.currentTimeMillis()
            // Waits until the next whole second: at 250 ms past a second it waits 750 ms, so the
            // display changes close to the second boundary.
            delay(1_000 - nowMs.longValue % 1_000)
        }
    }
    // A null start shows zero, and a start time later than now is clamped to zero; 3,725,400 ms
    // elapsed gives 3725 s, shown as 01:02:05.
    val totalSeconds = ((nowMs.longValue - (startedAtMs ?: nowMs.longValue)) / 1_000).coerceAtLeast(0)
    // Hours are not wrapped, so 100 hours or more shows three or more hour digits.
    Text(
        text = "%02d:%02d:%02d".format(
            totalSeconds / 3_600,
            totalSeconds % 3_600 / 60,
            totalSeconds % 60,
        ),
        color = MaterialTheme.colorScheme.onBackground,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.displayMedium.copy(
            fontFeatureSettings = "tnum", // cyfry o stałej szerokości (zegar nie skacze)
        ),
    )
}

/**
 * Shows the build's version name and commit id, both read from BuildConfig.
 */
@Composable
fun AppVersion() {
    Text(
        text = stringResource(R.string.app_version, BuildConfig.VERSION_NAME, BuildConfig.GIT_COMMIT),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}
