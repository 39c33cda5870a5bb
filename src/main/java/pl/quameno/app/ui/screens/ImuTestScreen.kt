/*
 * Runs one sensor capability test when the screen opens and shows its countdown, then a measured
 * rate or a failure message. ImuTestScreen stores the attempt number it is waiting for in saveable
 * state and calls onStart once. It treats the test as finished when state.finishedAttempts reaches
 * that number. Until then, ImuTestProgress redraws every frame from startedAtElapsedMs measured
 * against SensorCapabilityProbe.EXPECTED_DURATION_MS. Once finished, a successful attempt with a
 * stableLimitHz shows ImuTestResult, and anything else shows the failure icon and texts.
 */
package pl.quameno.app.ui.screens

import android.os.SystemClock
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.quameno.app.R
import pl.quameno.app.recording.SensorCapabilityProbe
import pl.quameno.app.settings.SensorCapabilityState
import pl.quameno.app.ui.components.FlowBody
import pl.quameno.app.ui.components.FlowPage
import pl.quameno.app.ui.components.FlowTitle
import pl.quameno.app.ui.components.HeroIcon
import pl.quameno.app.ui.components.HeroKind
import pl.quameno.app.ui.components.PrimaryActionButton
import pl.quameno.app.ui.theme.line
import pl.quameno.app.ui.theme.lineStrong
import pl.quameno.app.ui.theme.muted
import pl.quameno.app.ui.theme.navy
import kotlin.math.ceil

/**
 * Picks one of three stages (running, done with a limit, failed) from the awaited attempt and the
 * current state, and uses the same stage for the icon, title, body and extra content.
 */
@Composable
fun ImuTestScreen(
    state: SensorCapabilityState,
    onStart: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Number of the attempt this screen waits for; null until the test has been started here.
    var awaitedAttempt by rememberSaveable { mutableStateOf<Int?>(null) }
    // Starts the test once when the screen is first shown.
    LaunchedEffect(Unit) {
        // The value is saveable, so after a configuration change the effect runs again but this
        // guard stops a second onStart.
        if (awaitedAttempt == null) {
            // Waits for the next attempt to finish rather than any attempt. For example, with 2
            // attempts already finished it waits for 3, so an older result is never shown as this
            // test's outcome.
            awaitedAttempt = state.finishedAttempts + 1
            onStart()
        }
    }

    // Copied into a local value so the null check below can smart-cast it, which a delegated
    // property does not allow.
    val awaitedTarget = awaitedAttempt
    // Uses >= so a count that has moved past the target still counts as finished.
    val finished = awaitedTarget != null && state.finishedAttempts >= awaitedTarget
    // A result is shown only for a finished, successful attempt.
    val limitHz = if (finished && !state.lastAttemptFailed) state.report?.stableLimitHz else null

    // The Next button appears only once the attempt has finished, whether it succeeded or failed.
    FlowPage(
        modifier = modifier,
        actions = {
            if (finished) PrimaryActionButton(
                text = stringResource(R.string.next) + "  →",
                onClick = onNext,
            )
        },
        content = {
            when {
                // A finished attempt that did not fail but has a null report or limit also reaches
                // the failure branch, because success is judged only by limitHz.
                !finished -> ImuTestIcon(animated = true)
                limitHz != null -> ImuTestIcon(animated = false)
                else -> HeroIcon(HeroKind.FAILURE)
            }
            FlowTitle(
                stringResource(
                    when {
                        !finished -> R.string.imu_test_title_running
                        limitHz != null -> R.string.imu_test_title_done
                        else -> R.string.imu_test_title_failed
                    },
                ),
            )
            FlowBody(
                stringResource(
                    when {
                        !finished -> R.string.imu_test_description_running
                        limitHz != null -> R.string.imu_test_description_done
                        else -> R.string.imu_test_description_failed
                    },
                ),
            )
            when {
                // A failed attempt adds nothing below the title and body.
                !finished -> ImuTestProgress(state)
                limitHz != null -> ImuTestResult(limitHz)
            }
        },
    )
}

/**
 * Shows a countdown label and a progress bar for the running test, computed from wall-clock time
 * and not from sensor data.
 */
@Composable
private fun ImuTestProgress(state: SensorCapabilityState) {
    // Seeded at first composition so the first frame already shows a sensible elapsed time.
    var nowMs by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Refreshes the clock on every frame while the test is running.
    val running = state.running
    // The effect restarts whenever running changes. If running is false the loop exits at once,
    // nowMs stops changing and the bar freezes.
    LaunchedEffect(running) {
        while (state.running) withFrameMillis { nowMs = SystemClock.elapsedRealtime() }
    }
    val testDurationMs = SensorCapabilityProbe.EXPECTED_DURATION_MS
    // Clamped to the range from 0 to the test duration. A null start time gives 0, which shows the
    // full countdown and an empty bar.
    val elapsed = state.startedAtElapsedMs?.let { (nowMs - it).coerceIn(0L, testDurationMs) } ?: 0L
    // Rounded up, so the countdown does not show 0 while time is still left.
    val remainingS = ceil((testDurationMs - elapsed) / 1_000.0).toInt()
    // Stays between 0 and 1 because of the clamp. If the duration were 10,000 ms and 2,300 ms had
    // passed, progress would be 0.23 and the label would show ceil(7.7) = 8 s.
    val progress = elapsed.toFloat() / testDurationMs
    Column(
        modifier = Modifier.widthIn(max = 390.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween puts the status label at the left edge and the countdown at the right.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text(
                stringResource(R.string.imu_test_in_progress),
                color = muted,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                stringResource(R.string.imu_test_remaining, remainingS),
                color = muted,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Passed as a lambda, so the indicator reads the value when it draws.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.primary,
            trackColor = line,
        )
    }
}

/**
 * Shows the measured rate as a large number followed by a smaller "Hz" suffix, with an explanatory
 * note below.
 */
@Composable
private fun ImuTestResult(limitHz: Int) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = buildAnnotatedString {
                // Builds the number and its unit as one Text, so a limit of 200 reads as "200 Hz",
                // with the unit smaller and in the primary color.
                append("$limitHz ")
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary, fontSize = 26.sp)) {
                    append("Hz")
                }
            },
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 64.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            stringResource(R.string.imu_test_result_note),
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * IMU test icon, drawn on a 160-unit design canvas scaled to the smaller side of [size]:
 * a `line` ring, a dashed `lineStrong` ring, `accent` rays that rotate when [animated],
 * a `navy` square and a white signal line.
 */
@Composable
private fun ImuTestIcon(animated: Boolean, size: Dp = 140.dp) {
    // Read outside the Canvas because MaterialTheme can only be read in composable scope, not
    // inside the draw lambda.
    val accent = MaterialTheme.colorScheme.primary
    // The rays rotate only in the animated state.
    val spokesTurn =
        if (animated) {
            // Makes one linear full turn every 7 seconds. The restart from 360 back to 0 shows no
            // jump, because both angles look the same.
            rememberInfiniteTransition(label = "imu-rays")
                .animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(tween(7_000, easing = LinearEasing), RepeatMode.Restart),
                    label = "imu-rays-angle",
                )
        } else {
            // A fixed 0° state, so the Canvas reads spokesTurn.value the same way in both
            // branches.
            remember { mutableStateOf(0f) }
        }
    Canvas(Modifier.size(size)) {
        // Scale factor from the 160-unit design to pixels. For example, on a 280 px canvas k is
        // 1.75 and the hub sits at (140, 140).
        val k = this.size.minDimension / 160f
        fun p(x: Float, y: Float) = Offset(x * k, y * k)
        val hub = p(80f, 80f)
        // Outer ring.
        drawCircle(
            color = line,
            radius = 59f * k,
            center = hub,
            style = Stroke(width = 8f * k),
        )
        // Inner dashed ring.
        drawCircle(
            color = lineStrong,
            radius = 42f * k,
            center = hub,
            style = Stroke(
                width = 2f * k,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * k, 8f * k)),
            ),
        )
        // Only the rays rotate. The rings are circles, and the square and signal line are drawn
        // after this block, so they stay upright.
        withTransform({ rotate(degrees = spokesTurn.value, pivot = hub) }) {
            // Axis rays run from 71 to 40 design units out from the hub, crossing the outer ring.
            listOf(
                80f to 9f to (80f to 40f),
                80f to 120f to (80f to 151f),
                9f to 80f to (40f to 80f),
                120f to 80f to (151f to 80f),
            ).forEach { (from, to) ->
                drawLine(accent, p(from.first, from.second), p(to.first, to.second), strokeWidth = 6f * k, cap = StrokeCap.Round)
            }
            // Diagonal rays run about 70.7 to 45.3 units out from the hub, and are thinner and 80%
            // opaque so they sit behind the axis rays visually.
            listOf(
                30f to 30f to (48f to 48f),
                112f to 112f to (130f to 130f),
                130f to 30f to (112f to 48f),
                48f to 112f to (30f to 130f),
            ).forEach { (from, to) ->
                drawLine(accent.copy(alpha = 0.8f), p(from.first, from.second), p(to.first, to.second), strokeWidth = 4f * k, cap = StrokeCap.Round)
            }
        }
        // The square spans 54 to 106 on both axes, so it is centered on the hub at 80 and covers
        // the inner dashed ring's middle.
        drawRoundRect(navy, p(54f, 54f), Size(52f * k, 52f * k), cornerRadius = CornerRadius(10f * k))
        drawPath(
            path = Path().apply {
                // Traces a pulse across the square: flat at y 79, a peak up to 66, a dip down to
                // 94, then flat again, from x 65 to 98.
                moveTo(65f * k, 79f * k); lineTo(76f * k, 79f * k); lineTo(82f * k, 66f * k)
                lineTo(89f * k, 94f * k); lineTo(95f * k, 79f * k); lineTo(98f * k, 79f * k)
            },
            color = Color.White,
            style = Stroke(
                width = 3.5f * k,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}
