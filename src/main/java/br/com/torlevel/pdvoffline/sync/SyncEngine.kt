package br.com.torlevel.pdvoffline.sync

/**
 * Normal cycles stop after 80 pages; a full resync allows up to 5000.
 */
private const val MAX_PULL_PAGES_PER_CYCLE = 80
private const val MAX_PULL_PAGES_FULL_RESYNC = 5000
