/*
 * Turns a fixed set of named line drawings into Compose icons. The path strings are parsed only
 * once, when this file's top-level values are first used, into a map of ImageVectors with the same
 * keys. PdaIcon then only looks up a vector by name each time it composes, so adding an icon means
 * adding one map entry and nothing else. Each icon is a single stroked path with no fills, so it
 * shows up in whatever tint the caller passes.
 */
package com.mellerix.pda

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Keys are the names callers pass to PdaIcon, and the "warehouse" key must stay because the
 * fallback looks it up with getValue. Values use SVG path syntax (M move, L line, Q quadratic
 * curve, A arc, Z close) in the 24 by 24 coordinate space that matches the viewport set below.
 * With mapOf, a repeated key keeps only its last pair.
 */
private val pdaIconPaths = mapOf(
    "inbound" to "M4 10 L4 20 L20 20 L20 10 M3 10 L7 6 L9 6 M15 6 L17 6 L21 10 M3 10 L8 10 L10 13 L14 13 L16 10 L21 10 M12 2 L12 9 M9 6 L12 9 L15 6",
    "shelve" to "M4 3 L4 21 M20 3 L20 21 M4 11 L20 11 M4 20 L20 20 M7 4 L12 4 L12 11 L7 11 Z M14 6 L17 6 L17 11 L14 11 Z M8 15 L8 18 M8 15 L6 17 M8 15 L10 17 M14 14 L17 14 L17 20 L14 20 Z",
    "reprint" to "M7 7 L7 3 L17 3 L17 7 M6 17 L3 17 L3 9 L21 9 L21 17 L18 17 M7 14 L17 14 L17 21 L7 21 Z M17 11 L18 11 M9 17 L15 17 M10 19 L14 19",
    "edit" to "M11 4 L5 4 Q3 4 3 6 L3 19 Q3 21 5 21 L18 21 Q20 21 20 19 L20 13 M9 15 L10 11 L18 3 Q19 2 20 3 L21 4 Q22 5 21 6 L13 14 L9 15 Z M16 5 L19 8",
    "lookup" to "M4 5 L12 5 M4 10 L9 10 M4 15 L8 15 M4 20 L11 20 M19 14 A4 4 0 1 1 11 14 A4 4 0 1 1 19 14 M18 17 L22 21",
    "move" to "M3 9 L7 6 L11 9 L11 16 L7 19 L3 16 Z M3 9 L7 12 L11 9 M7 12 L7 19 M14 8 L21 8 M18 5 L21 8 L18 11 M21 17 L14 17 M17 14 L14 17 L17 20",
    "service" to "M4 13 L4 10 A8 8 0 0 1 20 10 L20 13 M4 11 L6 11 L6 17 L4 17 Q2 17 2 15 L2 13 Q2 11 4 11 M20 11 L18 11 L18 17 L20 17 Q22 17 22 15 L22 13 Q22 11 20 11 M20 17 L20 19 Q20 21 18 21 L13 21 M10 20 L13 20 L13 22 L10 22 Z",
    "pick" to "M4 4 L11 4 L11 11 L4 11 Z M7 4 L7 7 M3 16 L6 14 L13 14 Q16 14 16 17 L10 17 M3 21 L7 21 L16 19 L22 13 Q20 11 18 13 L15 15 M16 3 L16 9 M13 6 L16 9 L19 6",
    "send-pack" to "M3 8 L9 5 L15 8 L15 16 L9 19 L3 16 Z M3 8 L9 11 L15 8 M9 11 L9 19 M17 5 L22 5 M19 2 L22 5 L19 8 M17 14 L21 14 L21 20 L17 20",
    "pack" to "M3 7 L12 3 L21 7 L21 18 L12 22 L3 18 Z M3 7 L12 11 L21 7 M12 11 L12 22 M8 5 L17 9 L17 13 M6 15 L9 16",
    "weigh" to "M5 8 L19 8 Q21 8 21 10 L21 20 Q21 21 20 21 L4 21 Q3 21 3 20 L3 10 Q3 8 5 8 Z M8 8 L8 3 L16 3 L16 8 M8 16 A4 4 0 0 1 16 16 M12 16 L14 12 M7 18 L17 18",
    "send-out" to "M3 7 L12 3 L20 7 M3 7 L11 11 L11 21 L3 17 Z M11 11 L16 9 M15 15 L22 15 M19 12 L22 15 L19 18 M15 21 L20 19",
    "send-load" to "M2 8 L13 8 L13 18 L2 18 Z M13 11 L18 11 L22 15 L22 18 L13 18 M16 11 L16 15 L22 15 M8 19 A2 2 0 1 1 4 19 A2 2 0 1 1 8 19 M20 19 A2 2 0 1 1 16 19 A2 2 0 1 1 20 19 M5 3 L12 3 M9 1 L12 3 L9 5",
    "load" to "M3 3 L3 19 L21 19 M5 7 L11 7 L11 13 L5 13 Z M11 7 L17 7 L17 13 L11 13 M8 3 L14 3 L14 7 M5 13 L11 13 L11 19 L5 19 M11 13 L17 13 L17 19 M6 21 L6 22 M18 21 L18 22",
    "shipped" to "M2 7 L13 7 L13 17 L2 17 Z M13 10 L18 10 L22 14 L22 17 L13 17 M16 10 L16 14 L22 14 M8 18 A2 2 0 1 1 4 18 A2 2 0 1 1 8 18 M20 18 A2 2 0 1 1 16 18 A2 2 0 1 1 20 18 M5 11 L7 13 L11 9",
    "exception" to "M10 4 Q12 1 14 4 L22 18 Q23 21 20 21 L4 21 Q1 21 2 18 Z M12 9 L12 14 M12 17 L12 17.3",
    "pool" to "M3 4 L9 4 L9 10 L3 10 Z M15 4 L21 4 L21 10 L15 10 Z M9 16 L15 16 L15 22 L9 22 Z M6 10 L6 13 L18 13 L18 10 M12 13 L12 16",
    "home" to "M3 10 L12 3 L21 10 M5 9 L5 21 L19 21 L19 9 M9 21 L9 14 L15 14 L15 21",
    "notifications" to "M5 10 A7 7 0 0 1 19 10 L19 15 L21 18 L3 18 L5 15 Z M9 21 Q12 23 15 21 M12 2 L12 3",
    "profile" to "M16 7 A4 4 0 1 1 8 7 A4 4 0 1 1 16 7 M4 21 L4 19 A8 6 0 0 1 20 19 L20 21",
    "history" to "M3 9 A9 9 0 1 1 3 16 M3 3 L3 9 L9 9 M12 7 L12 12 L16 14",
    "stats" to "M3 3 L3 21 L22 21 M7 16 L7 12 M12 16 L12 8 M17 16 L17 4 M6 8 L10 4 L14 6 L20 2",
    "sync" to "M3 10 A9 9 0 0 1 19 6 L21 9 M21 3 L21 9 L15 9 M21 14 A9 9 0 0 1 5 18 L3 15 M3 21 L3 15 L9 15",
    "scan" to "M3 8 L3 3 L8 3 M16 3 L21 3 L21 8 M21 16 L21 21 L16 21 M8 21 L3 21 L3 16 M7 7 L7 17 M10 7 L10 17 M14 7 L14 17 M17 7 L17 17 M2 12 L22 12",
    "camera" to "M3 7 L7 7 L9 4 L15 4 L17 7 L21 7 L21 20 L3 20 Z M16 13 A4 4 0 1 1 8 13 A4 4 0 1 1 16 13 M18 10 L18.3 10",
    "print" to "M7 8 L7 3 L17 3 L17 8 M6 17 L3 17 L3 8 L21 8 L21 17 L18 17 M7 14 L17 14 L17 21 L7 21 Z M17 11 L18 11 M10 17 L14 17",
    "settings" to "M9 3 L15 3 L16 6 L19 7 L21 12 L19 17 L16 18 L15 21 L9 21 L8 18 L5 17 L3 12 L5 7 L8 6 Z M16 12 A4 4 0 1 1 8 12 A4 4 0 1 1 16 12",
    "logout" to "M11 3 L4 3 L4 21 L11 21 M10 12 L22 12 M18 8 L22 12 L18 16",
    "lock" to "M5 10 L19 10 L19 21 L5 21 Z M8 10 L8 6 A4 4 0 0 1 16 6 L16 10 M12 14 L12 17",
    "warehouse" to "M2 8 L12 2 L22 8 M4 7 L4 22 L20 22 L20 7 M8 22 L8 12 L16 12 L16 22 M8 16 L16 16 M8 19 L16 19 M10 7 L14 7"
)

/**
 * The map is built eagerly, so a malformed path string throws the first time this value is
 * touched, not only when that one icon is drawn. Because the viewport is 24 units and the default
 * size is 24dp, one path unit is one dp at default size. The 1.7 stroke scales along with any size
 * the modifier sets. Icon redraws the vector in its tint, so the black stroke only defines the
 * shape. Round caps make near-zero segments such as "M12 17 L12 17.3" show as dots.
 */
private val pdaIconVectors = pdaIconPaths.mapValues { (name, data) ->
    ImageVector.Builder(
        name = "Sihai_$name",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathParser().parsePathString(data).toNodes(),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.7f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

// Unknown icon names fall back to the warehouse icon.
@Composable
fun PdaIcon(name: String, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    // For example, "pick" finds its own vector, while a misspelled "pik" misses and the elvis
    // operator falls back to "warehouse". The null content description marks the icon as
    // decorative for accessibility services.
    Icon(pdaIconVectors[name] ?: pdaIconVectors.getValue("warehouse"), null, modifier, tint)
}
