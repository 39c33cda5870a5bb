/*
 * Shared Compose pieces for a step-by-step flow screen. FlowPage splits the screen into a
 * scrollable, vertically centred content column and an action column pinned under it. The title,
 * body, dots, icons and illustrations go in the content column, and the buttons go in the action
 * column. The drawn icons size every shape as a fraction of their canvas, so they scale with any
 * size passed in. HeroIcon and CheckMark share one tick path from drawCheck.
 */
package pl.quameno.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pl.quameno.app.R
import pl.quameno.app.calibration.SixAxisStep
import pl.quameno.app.ui.theme.line
import pl.quameno.app.ui.theme.muted
import pl.quameno.app.ui.theme.success
import pl.quameno.app.ui.theme.successContainer
import pl.quameno.app.ui.theme.errorContainer
import pl.quameno.app.ui.theme.navy

/** Max width of the body text and the action block. */
private val MAX_CONTENT_WIDTH = 560.dp

/**
 * Full-screen column that holds a flow step's content. [content] is the
 * stacked illustration + title + body; [actions] is the button area pinned to
 * the BOTTOM of the screen, below the weighted content column. The content
 * column scrolls when it does not fit.
 */
@Composable
fun FlowPage(
    modifier: Modifier = Modifier,
    actions: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column fills the screen. The action column is measured first, and the content
    // column's weight(1f) takes all the height left over, which keeps the actions at the bottom.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight gives this column a bounded height, which verticalScroll needs. spacedBy with
        // CenterVertically centres short content and scrolls tall content. The action column below
        // uses widthIn before fillMaxWidth, so it fills the width only up to 560dp and is centred
        // by the parent on wide screens.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
        // Pinned action block at the bottom.
        Column(
            modifier = Modifier
                .widthIn(max = MAX_CONTENT_WIDTH)
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = actions,
        )
    }
}

/** Large centered step title. */
@Composable
fun FlowTitle(text: String) {
    // Unlike FlowBody, the title has no width cap, so it can span the full padded width.
    Text(
        text = text,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onBackground,
        textAlign = TextAlign.Center,
    )
}

/** Muted, centered explainer text with a readable measure. */
@Composable
fun FlowBody(text: String, color: Color = muted) {
    // Capping the width at MAX_CONTENT_WIDTH keeps lines readable on tablets. Callers can override
    // the muted default colour, for example to show an error.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        color = color,
        textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = MAX_CONTENT_WIDTH),
    )
}

/** Full-width, generously-padded primary action (pill). */
@Composable
fun PrimaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // onClick goes through debounced(...) rather than straight to Button. The 36dp radius is more
    // than half of the 57dp minimum height, so the shape clamps it and the ends come out fully
    // round. heightIn only sets a floor, so larger font scales can make the button taller.
    Button(
        onClick = debounced(onClick),
        enabled = enabled,
        shape = RoundedCornerShape(36.dp),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 57.dp),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** Full-width secondary/outlined action (pill). */
@Composable
fun SecondaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Same sizing, shape and click wrapping as PrimaryActionButton, so the two stack with matching
    // geometry in an action block.
    OutlinedButton(
        onClick = debounced(onClick),
        enabled = enabled,
        shape = RoundedCornerShape(36.dp),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 57.dp),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** Progress dots for the step pipeline, the active step stretched. */
@Composable
fun StepDots(count: Int, active: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Nothing is drawn when count is zero or negative, and no dot is stretched if active is
        // outside 0 until count. For example, count 4 and active 1 give widths 8, 22, 8 and 8dp
        // plus three 8dp gaps, 70dp in total.
        repeat(count) { i ->
            val width = if (i == active) 22.dp else 8.dp
            val color = if (i == active) MaterialTheme.colorScheme.primary else line
            Box(
                modifier = Modifier
                    .size(width = width, height = 8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(color),
            )
        }
    }
}

/**
 * Circular accent badge with a drawn success tick, failure cross or target.
 */
@Composable
fun HeroIcon(kind: HeroKind, size: Dp = 110.dp) {
    // The when over kind yields a background and foreground pair. TARGET reuses primary at 12%
    // alpha as its tint, so it follows the theme accent.
    val (bg, fg) = when (kind) {
        HeroKind.SUCCESS -> successContainer to success
        HeroKind.FAILURE -> errorContainer to MaterialTheme.colorScheme.error
        HeroKind.TARGET ->
            MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) to MaterialTheme.colorScheme.primary
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The drawing area is 55% of the badge, which is 60.5dp at the default 110dp. Inside the
        // Canvas, this.size is the DrawScope pixel size, not the Dp parameter. The stroke is 10%
        // of the shorter side.
        Canvas(modifier = Modifier.size(size * 0.55f)) {
            val stroke = Stroke(
                width = this.size.minDimension * 0.10f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            when (kind) {
                HeroKind.SUCCESS -> drawCheck(fg, stroke)
                HeroKind.FAILURE -> {
                    // The two diagonals run from 20% to 80% of each axis. drawLine takes a width
                    // rather than a Stroke, so the stroke's width and a round cap are passed
                    // separately.
                    drawLine(fg, Offset(this.size.width * 0.2f, this.size.height * 0.2f),
                        Offset(this.size.width * 0.8f, this.size.height * 0.8f), stroke.width, StrokeCap.Round)
                    drawLine(fg, Offset(this.size.width * 0.8f, this.size.height * 0.2f),
                        Offset(this.size.width * 0.2f, this.size.height * 0.8f), stroke.width, StrokeCap.Round)
                }
                HeroKind.TARGET -> {
                    // r is half the shorter side. The rings sit at 0.9r and 0.45r with a 0.12r
                    // stroke, so the outer ring's outer edge reaches 0.96r and stays inside the
                    // canvas. The last circle is a filled dot.
                    val r = this.size.minDimension / 2f
                    drawCircle(fg, radius = r * 0.9f, style = Stroke(width = r * 0.12f))
                    drawCircle(fg, radius = r * 0.45f, style = Stroke(width = r * 0.12f))
                    drawCircle(fg, radius = r * 0.12f)
                }
            }
        }
    }
}

/** Small inline check tick. */
@Composable
fun CheckMark(size: Dp = 28.dp, color: Color = success) {
    // The tick here uses a 14% stroke, thicker than the badge's 10%, so it stays legible when
    // small: about 3.9dp at the default 28dp.
    Canvas(modifier = Modifier.size(size)) {
        drawCheck(color, Stroke(width = this.size.minDimension * 0.14f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * Points are fractions of the canvas. On a 100 by 100 px canvas the path runs (15,52) to (40,76)
 * to (86,26). Drawing it with a Stroke style leaves the path open instead of filling it.
 */
private fun DrawScope.drawCheck(color: Color, stroke: Stroke) {
    val path = Path().apply {
        moveTo(size.width * 0.15f, size.height * 0.52f)
        lineTo(size.width * 0.40f, size.height * 0.76f)
        lineTo(size.width * 0.86f, size.height * 0.26f)
    }
    drawPath(path, color, style = stroke)
}

/** Schematic image for one step of the six-axis sweep (see [SixAxisStep]). */
@Composable
fun SixAxisIllustration(step: SixAxisStep, modifier: Modifier = Modifier) {
    // The when is exhaustive over SixAxisStep, so adding a step will not compile until it is given
    // a drawable here. contentDescription is null, so accessibility services treat the image as
    // decorative. ContentScale.Fit keeps the whole image inside the 180dp-tall box.
    val res = when (step) {
        SixAxisStep.FACE_UP -> R.drawable.six_axis_face_up
        SixAxisStep.FACE_DOWN -> R.drawable.six_axis_face_down
        SixAxisStep.RIGHT_SIDE_DOWN -> R.drawable.six_axis_right_side_down
        SixAxisStep.LEFT_SIDE_DOWN -> R.drawable.six_axis_left_side_down
        SixAxisStep.TOP_SIDE_DOWN -> R.drawable.six_axis_top_side_down
        SixAxisStep.BOTTOM_SIDE_DOWN -> R.drawable.six_axis_bottom_side_down
    }
    Image(
        painter = painterResource(res),
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Schematic sketch of the phone mounted in a holder: a tilted case on a
 * holder arm. Drawn with Canvas so it adapts to the accent colours.
 */
@Composable
fun MountIllustration(modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    Canvas(modifier = modifier.fillMaxWidth().height(180.dp)) {
        // The case size comes from the canvas height. For a 180 px height, the card is 207 by
        // 111.6 px with its top at 14.4 px. The insets, corner radii and tab sizes below are fixed
        // pixel values, not dp.
        val cardW = size.height * 1.15f
        val cardH = size.height * 0.62f
        val cardTopLeft = Offset(size.width / 2f - cardW / 2f, size.height * 0.08f)

        // The -5 degree rotation about the canvas centre applies only to drawing inside this
        // block. The arm and pivot are drawn afterwards, so they stay vertical.
        rotate(-5f, pivot = Offset(size.width / 2f, size.height / 2f)) {
            // Phone body.
            drawRoundRect(
                color = navy,
                topLeft = cardTopLeft,
                size = Size(cardW, cardH),
                cornerRadius = CornerRadius(14f),
            )
            // Inner screen hint.
            drawRoundRect(
                color = Color(0xFF46647C),
                topLeft = cardTopLeft + Offset(10f, 10f),
                size = Size(cardW - 20f, cardH - 20f),
                cornerRadius = CornerRadius(6f),
            )
            // Mounting clamps drawn as tabs on each side.
            drawRoundRect(
                color = accent,
                topLeft = cardTopLeft + Offset(-12f, cardH * 0.3f),
                size = Size(14f, cardH * 0.4f),
                cornerRadius = CornerRadius(5f),
            )
            // This tab starts 2 px inside the right edge and is 14 px wide, so it sticks out 12
            // px. That mirrors the left tab at -12.
            drawRoundRect(
                color = accent,
                topLeft = cardTopLeft + Offset(cardW - 2f, cardH * 0.3f),
                size = Size(14f, cardH * 0.4f),
                cornerRadius = CornerRadius(5f),
            )
        }
        // Holder arm going down from below the case.
        val armTop = Offset(size.width / 2f, cardTopLeft.y + cardH + 6f)
        // armTop is taken from the unrotated card bottom plus 6 px, so the tilted case's corners
        // sit slightly off it. The arm and the 16 px pivot dot share the end point at 92% of the
        // height.
        drawLine(
            color = muted,
            start = armTop,
            end = Offset(size.width / 2f, size.height * 0.92f),
            strokeWidth = 10f,
            cap = StrokeCap.Round,
        )
        // Pivot dot.
        drawCircle(muted, radius = 16f, center = Offset(size.width / 2f, size.height * 0.92f))
    }
}

/**
 * A fixed-height gap for stacking items inside the flow columns, separate from their spacedBy
 * spacing.
 */
@Composable
fun VerticalSpace(height: Dp) {
    Spacer(Modifier.height(height))
}
