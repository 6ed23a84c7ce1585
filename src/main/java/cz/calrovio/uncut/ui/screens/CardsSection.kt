/*
 * Renders the card collection as one three-column lazy grid with two overlays on top. CardsSection
 * owns every state and loads the cards once. cardCollectionContent, reached through
 * CardCollectionGridContent, lays out full-width rows for progress, pack opening, rarity filter
 * and search. It then adds one cell for each card that passes both filters. The pack and cell
 * contents receive the states for the opened and selected card with their animation targets.
 * CardsSection reads those states to show CardOverlay, which animates toward the targets.
 */
package cz.calrovio.uncut.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.calrovio.uncut.data.model.CardDrop
import cz.calrovio.uncut.data.model.CardsResponse
import cz.calrovio.uncut.data.model.CollectibleCard
import cz.calrovio.uncut.data.repository.AuthManager
import cz.calrovio.uncut.ui.theme.Accent
import cz.calrovio.uncut.ui.theme.Gold
import cz.calrovio.uncut.ui.theme.SurfaceCard
import cz.calrovio.uncut.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

/** Rarities as the server names them, with their Czech labels and colours. */
private val rarities = listOf(
    Triple("common", "Běžná", Color(0xFF9CA3AF)),
    Triple("rare", "Vzácná", Color(0xFF3B82F6)),
    Triple("epic", "Epická", Color(0xFFA855F7)),
    Triple("legendary", "Legendární", Gold),
)

/**
 * An unknown rarity keeps its raw name as label and gets grey; e.g. mythic shows as mythic in grey
 * and has no chip in the filter row.
 */
private fun rarityOf(rarity: String) = rarities.find { it.first == rarity } ?: Triple(rarity, rarity, Color.Gray)

/** The card collection: progress, pack opening, rarity filter, search and the cards. */
@Composable
internal fun CardsSection(authManager: AuthManager) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first load completes; until then the grid shows no cards and no empty
    // message.
    val cardsResponse = remember { mutableStateOf<CardsResponse?>(null) }
    val isOpeningPack = remember { mutableStateOf(false) }
    val packShakeOffset = remember { mutableFloatStateOf(0f) }
    val openedCard = remember { mutableStateOf<CardDrop?>(null) }
    val openedCardScale = remember { mutableFloatStateOf(0f) }
    val openedCardRotation = remember { mutableFloatStateOf(0f) }
    val showOpenedCard = remember { mutableStateOf(false) }
    val filterRarity = remember { mutableStateOf<String?>(null) }
    val selectedCard = remember { mutableStateOf<CollectibleCard?>(null) }
    val showCardDetail = remember { mutableStateOf(false) }
    val detailScale = remember { mutableFloatStateOf(0f) }
    val searchQuery = remember { mutableStateOf("") }

    // Runs once per entry into composition; later changes, such as a newly opened card, are
    // written by the grid content rather than reloaded here.
    LaunchedEffect(Unit) { cardsResponse.value = authManager.fetchCards() }
    // A pack costs credits: the profile is reloaded once its card shows.
    LaunchedEffect(showOpenedCard.value) { if (showOpenedCard.value) authManager.refreshProfile() }

    Box(Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = CardCollectionGridContent(
                cardsResponse, context, scope, authManager, isOpeningPack, packShakeOffset, openedCard, openedCardScale,
                openedCardRotation, showOpenedCard, filterRarity, selectedCard, showCardDetail, detailScale, searchQuery
            )
        )
        // Read into a local so the null check holds for the call; the state's value could change
        // between check and use.
        val opened = openedCard.value
        if (showOpenedCard.value && opened != null) {
            // The opened card turns to openedCardRotation, while the detail view below passes 0f
            // and only scales.
            CardOverlay(opened.emoji, opened.name, opened.rarity, opened.desc, "Nová karta!", openedCardScale.floatValue, openedCardRotation.floatValue) {
                showOpenedCard.value = false
            }
        }
        val selected = selectedCard.value
        if (showCardDetail.value && selected != null) {
            // A null owned counts as owned; only an explicit false shows the question mark and the
            // not-yet note, and a null count shows as 1×.
            val owned = selected.owned != false
            CardOverlay(
                if (owned) selected.emoji else "❓", selected.name, selected.rarity, selected.desc,
                if (owned) "Vlastníš ${selected.count ?: 1}×" else "Zatím nemáš", detailScale.floatValue, 0f
            ) { showCardDetail.value = false }
        }
    }
}

/** The grid's content, built from the states CardCollectionGridContent hands on. */
internal fun cardCollectionContent(
    cardsResponse: MutableState<CardsResponse?>, context: Context, scope: CoroutineScope, authManager: AuthManager,
    isOpeningPack: MutableState<Boolean>, packShakeOffset: MutableFloatState, openedCard: MutableState<CardDrop?>,
    openedCardScale: MutableFloatState, openedCardRotation: MutableFloatState, showOpenedCard: MutableState<Boolean>,
    filterRarity: MutableState<String?>, selectedCard: MutableState<CollectibleCard?>, showCardDetail: MutableState<Boolean>,
    detailScale: MutableFloatState, searchQuery: MutableState<String>, grid: LazyGridScope
) {
    // Every non-card row spans the whole line, all three columns.
    val fullLine: (LazyGridItemSpanScope) -> GridItemSpan = { GridItemSpan(it.maxLineSpan) }
    // The item content classes are called from a lambda: handed over as the content themselves,
    // their compiled invoke misses the generic bridge the grid calls.
    val progress = ProgressItemContent(cardsResponse)
    val pack = OpenPackItemContent(
        context, scope, authManager, isOpeningPack, packShakeOffset, openedCard,
        openedCardScale, openedCardRotation, showOpenedCard, cardsResponse
    )
    val filter = RarityFilterItemContent(filterRarity)
    // The fixed rows come before the cards; their content types let the grid reuse compositions
    // per kind.
    grid.item(span = fullLine, contentType = "progress") { progress(this) }
    grid.item(span = fullLine, contentType = "pack") { pack(this) }
    grid.item(span = fullLine, contentType = "filter") { filter(this) }
    grid.item(span = fullLine, contentType = "search") {
        OutlinedTextField(
            searchQuery.value, { searchQuery.value = it }, Modifier.fillMaxWidth(),
            placeholder = { Text("Hledat kartu") }, singleLine = true
        )
    }
    // collection is preferred over owned when both exist; with neither the list is empty.
    val resp = cardsResponse.value
    // Both filters apply together: the query is trimmed and matched anywhere in the name ignoring
    // case, so a blank query matches every card; e.g. " dra" keeps Dragon.
    val cards = (resp?.collection ?: resp?.owned ?: emptyList()).filter {
        (filterRarity.value == null || it.rarity == filterRarity.value) && it.name.contains(searchQuery.value.trim(), ignoreCase = true)
    }
    // Only shown once a response exists, so an unfinished load is not reported as empty.
    if (resp != null && cards.isEmpty()) {
        grid.item(span = fullLine) { Text("Žádné karty", color = TextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center) }
    }
    val cell = CardGridItemContent(cards, context, selectedCard, detailScale, showCardDetail)
    // Span and contentType are objects carrying the filtered list, like the cell content; each
    // card takes one column and all share the content type card.
    grid.items(
        cards.size,
        span = CardGridItemSpan({ _, _ -> GridItemSpan(1) }, cards),
        contentType = CardGridContentType({ "card" }, cards)
    ) { cell(this, it) }
}

@Composable
internal fun ProgressSection(resp: CardsResponse) {
    // Each count falls back from the server's total to a list size to 0; e.g. uniqueCount 12 and
    // totalCards 40 give 0.3, shown as 30 %.
    val unique = resp.uniqueCount ?: resp.owned?.size ?: 0
    val total = resp.totalCards ?: resp.collection?.size ?: 0
    // A total of 0 gives 0 rather than a division of floats by zero.
    val fraction = if (total > 0) unique.toFloat() / total else 0f
    ProfileCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfileSectionTitle("Sbírka karet")
            Text("$unique / $total", Modifier.weight(1f), fontSize = 14.sp, color = Gold, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        }
        ProfileBar(fraction, Gold)
        Text("${(fraction * 100).toInt()} % sbírky", fontSize = 12.sp, color = TextSecondary)
    }
}

@Composable
internal fun OpenPackButton(isOpening: Boolean, shakeOffset: Float, onClick: () -> Unit) {
    // Disabled while a pack opens; shakeOffset is in dp and is multiplied by density because
    // translationX takes pixels.
    Button(
        onClick = onClick, enabled = !isOpening,
        modifier = Modifier.fillMaxWidth().height(52.dp).graphicsLayer { translationX = shakeOffset * density },
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Accent)
    ) {
        Text(if (isOpening) "Otevírám..." else "🎴 Otevřít balíček", fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun RarityFilterRow(selected: String?, onSelect: (String?) -> Unit) {
    // The Vše chip carries null, which clears the filter; the others pass the server's rarity
    // name.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        (listOf(Triple(null, "Vše", Accent)) + rarities).forEach { (value, label, color) ->
            FilterChip(
                selected = selected == value, onClick = { onSelect(value) }, label = { Text(label, fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = color.copy(alpha = 0.3f), labelColor = TextSecondary, selectedLabelColor = Color.White)
            )
        }
    }
}

@Composable
internal fun CardCell(card: CollectibleCard, onClick: () -> Unit) {
    // Same ownership rule as the detail overlay: only owned == false dims the cell and hides the
    // emoji.
    val owned = card.owned != false
    val color = rarityOf(card.rarity).third
    Column(
        Modifier.aspectRatio(0.75f).clip(RoundedCornerShape(12.dp)).background(SurfaceCard)
            .border(1.5.dp, color.copy(alpha = if (owned) 0.8f else 0.2f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(6.dp).alpha(if (owned) 1f else 0.45f),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly
    ) {
        Text(if (owned) card.emoji else "❓", fontSize = 30.sp)
        Text(card.name, fontSize = 11.sp, color = Color.White, maxLines = 2, textAlign = TextAlign.Center)
        // The count badge appears only for duplicates, a count above 1.
        if (owned && (card.count ?: 1) > 1) Text("×${card.count}", fontSize = 10.sp, color = color, fontWeight = FontWeight.Bold)
    }
}

/** A card shown large over the grid, growing to scaleTarget and turning to rotationTarget. */
@Composable
private fun CardOverlay(emoji: String, name: String, rarity: String, desc: String, note: String, scaleTarget: Float, rotationTarget: Float, onDismiss: () -> Unit) {
    // Remembered Animatables start at 0, so new targets animate from the current value instead of
    // restarting.
    val scale = remember { Animatable(0f) }
    val rotation = remember { Animatable(0f) }
    // Both animations run in one coroutine, so the card grows for 500 ms and only then turns for
    // 600 ms; a change of either target restarts the sequence.
    LaunchedEffect(scaleTarget, rotationTarget) {
        scale.animateTo(scaleTarget, tween(500))
        rotation.animateTo(rotationTarget, tween(600))
    }
    val (_, label, color) = rarityOf(rarity)
    // The whole backdrop, card included, dismisses on click, since the Column has no click handler
    // of its own.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.width(220.dp).graphicsLayer { scaleX = scale.value; scaleY = scale.value; rotationY = rotation.value }
                .clip(RoundedCornerShape(20.dp)).background(SurfaceCard).border(2.dp, color, RoundedCornerShape(20.dp)).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(note, fontSize = 13.sp, color = Gold, fontWeight = FontWeight.Bold)
            Text(emoji, fontSize = 64.sp)
            Text(name, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = Color.White, textAlign = TextAlign.Center)
            Text(label, fontSize = 13.sp, color = color, fontWeight = FontWeight.Bold)
            Text(desc, fontSize = 12.sp, color = TextSecondary, textAlign = TextAlign.Center)
        }
    }
}
