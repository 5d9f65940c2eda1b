package com.gallanex.kit.core

/** A path-carrying validation error raised while importing one JSON document. */
public data class ImportError(
    public override val key: String,
    public override val detail: String,
    public override val path: String,
) : Exception("$path: $detail"), KitIssue
