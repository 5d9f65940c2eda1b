/*
 * Turns ledger data into display text and images. It joins amounts in several currencies into one
 * line, localizes the names of built-in products, and renders errors as text. It parses dates,
 * falling back to today, and draws a round member avatar from base64 JPEG data, or a person icon
 * when there is no usable image. The decoded avatar is remembered per base64 string, so
 * recomposition does not decode it again.
 */
package com.gallanex.kit.ui.ledger

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.gallanex.kit.core.LedgerCurrency
import com.gallanex.kit.core.LedgerDates
import com.gallanex.kit.core.LedgerDocument
import com.gallanex.kit.core.LedgerError
import com.gallanex.kit.core.LedgerMember
import com.gallanex.kit.core.LedgerProduct
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.hexColor
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object LedgerPresentation {
    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    fun money(amounts: Map<String, Long>): String {
        // Sorting the currency codes fixes the output order whatever the map order, e.g.
        // {"USD":150,"EUR":200} gives "EUR … · USD …".
        return amounts.keys.sorted().joinToString(" · ") { code ->
            val value = amounts[code] ?: 0L
            // An unknown currency code still appears, followed by an empty amount, e.g. "XYZ ".
            val money = LedgerCurrency.fromCode(code)?.format(value, L10n.currentLocale()) ?: ""
            "$code $money"
        }
    }

    // Built-in products are localized only while their stored name is still the default one.
    fun productName(id: String, snapshot: String): String {
        // An id outside the defaults gives a null product, so no branch matches and the snapshot
        // is returned as is.
        val product = LedgerDocument.defaultProducts.firstOrNull { it.id == id }
        return when {
            product?.name == snapshot && id == "cheki" -> L10n.text("ledger.product.polaroid")
            product?.name == snapshot && id == "wide-cheki" -> L10n.text("ledger.product.wide")
            product?.name == snapshot && id == "phone-photo" -> L10n.text("ledger.product.mobile")
            else -> snapshot
        }
    }

    fun productDisplayName(product: LedgerProduct): String = productName(product.id, product.name)

    /**
     * A LedgerError shows its localized key text with the path on a second line; other exceptions
     * fall back to message, then toString.
     */
    fun error(value: Exception): String = when (value) {
        is LedgerError -> "${L10n.text(value.key)}\n${value.path}"
        else -> value.message ?: value.toString()
    }

    /**
     * An unparseable string silently becomes today's date, taken at each call.
     */
    fun date(value: String): LocalDate = LedgerDates.parse(value) ?: LocalDate.now()
}

@Composable
fun LedgerAvatar(member: LedgerMember?, color: String, size: Dp) {
    // Keyed on the base64 string, so decoding runs again only when the avatar data changes.
    val image = remember(member?.avatarJPEGBase64) { decodeAvatar(member?.avatarJPEGBase64) }
    val accent = hexColor(color)
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(accent.copy(alpha = 0.12f))
            .border(2.5.dp, accent, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // The icon is 42% of the avatar size, e.g. 48.dp gives about 20.2.dp.
            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(size * 0.42f), tint = accent)
        }
    }
}

fun decodeAvatar(value: String?): ImageBitmap? {
    // Null or empty input skips decoding and yields no image.
    if (value.isNullOrEmpty()) return null
    // Bad base64 throws and undecodable bytes make BitmapFactory return null; either way the
    // result is null and the avatar shows the icon.
    return try {
        val bytes = Base64.decode(value, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (e: Exception) {
        null
    }
}
