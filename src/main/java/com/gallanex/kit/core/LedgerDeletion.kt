/*
 * Derives the live view of a LedgerDocument and returns updated copies, leaving the receiver
 * unchanged. Members and groups are archived together with their memberships, while records are
 * dropped from the list outright.
 */
package com.gallanex.kit.core

val LedgerDocument.activeGroups: List<LedgerGroup>
    get() = groups.filter { it.isActive }

val LedgerDocument.activeMembers: List<LedgerMember>
    get() = members.filter { it.isActive }

val LedgerDocument.activeMemberships: List<LedgerMembership>
    get() {
        val activeGroupIds = activeGroups.map { it.id }.toSet()
        val activeMemberIds = activeMembers.map { it.id }.toSet()
        // A membership counts only when it, its group and its member are all active, so archiving
        // either side hides it even if its own flag is untouched.
        return memberships.filter {
            it.isActive && it.groupID in activeGroupIds && it.memberID in activeMemberIds
        }
    }

// Soft-deletes the member and every membership that belongs to it.
fun LedgerDocument.deletingMember(id: String): LedgerDocument {
    val index = members.indexOfFirst { it.id == id }
    // An unknown id returns the same instance. Only the first member with this id is archived, but
    // every membership with this memberID is.
    if (index < 0) return this

    val updatedMembers = members.toMutableList().also {
        it[index] = it[index].copy(isArchived = true)
    }
    val updatedMemberships = memberships.map {
        if (it.memberID == id) it.copy(isArchived = true) else it
    }
    return copy(members = updatedMembers, memberships = updatedMemberships)
}

// Soft-deletes the group and every membership that belongs to it.
fun LedgerDocument.deletingGroup(id: String): LedgerDocument {
    val index = groups.indexOfFirst { it.id == id }
    if (index < 0) return this

    val updatedGroups = groups.toMutableList().also {
        it[index] = it[index].copy(isArchived = true)
    }
    val updatedMemberships = memberships.map {
        if (it.groupID == id) it.copy(isArchived = true) else it
    }
    return copy(groups = updatedGroups, memberships = updatedMemberships)
}

fun LedgerDocument.deletingMembers(ids: Set<String>): LedgerDocument {
    var document = this
    // Sorting fixes the order, and each call starts from the previous result, so the archiving
    // done for every id accumulates.
    ids.sorted().forEach { document = document.deletingMember(it) }
    return document
}

fun LedgerDocument.deletingGroups(ids: Set<String>): LedgerDocument {
    var document = this
    ids.sorted().forEach { document = document.deletingGroup(it) }
    return document
}

fun LedgerDocument.deletingRecords(ids: Set<String>): LedgerDocument =
    copy(records = records.filterNot { it.id in ids })
