/*
 * Selects whether HashCacheEnumerator yields keys, values or whole entries.
 */
package com.solritra.common.lib;

enum EnumerationType { keys, elements, entries }
