/*
 * Extension properties and functions on LedgerDocument build sorted member, membership and group
 * lists for favorites and for choosing a record's membership. Favorite memberships are the active
 * memberships whose member appears in favoriteMembers. The record functions match an edited record
 * by memberID and groupID against all memberships, not just activeMemberships. Every ordering ends
 * with an id comparison, so entries with equal names still get a fixed order.
 */
package com.gallanex.kit.core

val LedgerDocument.favoriteMembers: List<LedgerMember>
    get() = activeMembers
        .filter { it.isFavorited }
        .sortedWith { left, right -> memberComparison(left, right) }

// Favorited members come first, then the rest, each part sorted by name.
val LedgerDocument.membersForSelection: List<LedgerMember>
    get() = activeMembers.sortedWith { left, right ->
        if (left.isFavorited != right.isFavorited) {
            // A negative result puts a favorited left member before a non-favorited right one.
            if (left.isFavorited) -1 else 1
        } else {
            memberComparison(left, right)
        }
    }

val LedgerDocument.favoriteMemberships: List<LedgerMembership>
    get() {
        // A set gives each membership one lookup instead of a scan of the favorite list.
        val favoriteIDs = favoriteMembers.map { it.id }.toSet()
        return activeMemberships
            .filter { it.memberID in favoriteIDs }
            .sortedWith { left, right -> membershipComparison(left, right) }
    }

fun LedgerDocument.preferredRecordMembership(editing: LedgerRecord? = null): LedgerMembership? {
    if (editing != null) {
        // This searches all memberships, so the edited record's membership is found even when it
        // is missing from activeMemberships.
        memberships.firstOrNull {
            it.memberID == editing.memberID && it.groupID == editing.groupID
        }?.let { return it }
    }
    // With no edited match, the first favorite membership is used, then the first active one, and
    // null when both lists are empty.
    return favoriteMemberships.firstOrNull() ?: activeMemberships.firstOrNull()
}

// Active memberships, plus the edited record's membership if it is no longer active.
fun LedgerDocument.recordMembershipChoices(editing: LedgerRecord? = null): List<LedgerMembership> {
    val choices = activeMemberships.toMutableList()
    if (editing != null) {
        val current = memberships.firstOrNull {
            it.memberID == editing.memberID && it.groupID == editing.groupID
        }
        // The id check keeps the current membership from being added twice when it is already
        // active.
        if (current != null && choices.none { it.id == current.id }) {
            choices += current
        }
    }
    return choices
}

fun LedgerDocument.recordMembershipGroups(editing: LedgerRecord? = null): List<LedgerGroup> {
    // A group is listed if any choice belongs to it, including the edited record's inactive
    // membership.
    val groupIDs = recordMembershipChoices(editing).map { it.groupID }.toSet()
    return groups
        .filter { it.id in groupIDs }
        .sortedWith { left, right ->
            val comparison = KitText.standardCompare(left.name, right.name)
            if (comparison == 0) left.id.compareTo(right.id) else comparison
        }
}

fun LedgerDocument.recordMembershipChoices(
    inGroup: String,
    editing: LedgerRecord? = null
): List<LedgerMembership> {
    return recordMembershipChoices(editing)
        .filter { it.groupID == inGroup }
        .sortedWith { left, right -> membershipComparison(left, right) }
}

private fun memberComparison(left: LedgerMember, right: LedgerMember): Int {
    val comparison = KitText.standardCompare(left.name, right.name)
    return if (comparison == 0) left.id.compareTo(right.id) else comparison
}

// Orders by member name, then group name, then membership id.
private fun LedgerDocument.membershipComparison(
    left: LedgerMembership,
    right: LedgerMembership
): Int {
    // The members list is scanned once per side on every comparison.
    val leftMember = members.firstOrNull { it.id == left.memberID }?.name ?: ""
    val rightMember = members.firstOrNull { it.id == right.memberID }?.name ?: ""
    val memberComparison = KitText.standardCompare(leftMember, rightMember)
    if (memberComparison != 0) return memberComparison

    val leftGroup = groups.firstOrNull { it.id == left.groupID }?.name ?: ""
    val rightGroup = groups.firstOrNull { it.id == right.groupID }?.name ?: ""
    val groupComparison = KitText.standardCompare(leftGroup, rightGroup)
    return if (groupComparison == 0) left.id.compareTo(right.id) else groupComparison
}
