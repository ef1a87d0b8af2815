/*
 * Maps each resource key the app uses to a slice of one strings file that the Compose resource
 * reader loads. The first lookup reads the whole file from the classpath and indexes every line by
 * its "type|key" prefix. Each accessor then wraps that line's byte offset and length in a
 * ResourceItem and builds a StringResource or PluralStringResource from it. Every accessor is
 * lazy, so the file is read only when a resource is first used. A key missing from the file fails
 * only at that moment.
 */
@file:OptIn(InternalResourceApi::class)

package amsadmin.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * The app's Compose resources, written by hand in the shape the Compose Gradle plugin generates
 * (this build has no Gradle). The texts live in [VALUES], one `type|key|base64` record a line, as
 * the Compose resource reader reads them.
 */
object Res {
    /**
     * An empty holder object: the string resources are extension properties on it, so call sites
     * read Res.string.name.
     */
    object string

    /**
     * Plural resources hang off this object the same way.
     */
    object plurals
}

/**
 * The same classpath path is read here and handed to every ResourceItem, so the indexed offsets
 * point into the file the reader opens later.
 */
private const val VALUES = "composeResources/amsadmin.composeapp.generated.resources/values/strings.commonMain.cvr"

/** Byte offset and size of each record of [VALUES], by "type|key", found once on first use. */
private val records: Map<String, Pair<Long, Long>> by lazy {
    // Reads the whole file into memory and closes the stream through use. The !! throws
    // NullPointerException on first use when the file is not on the classpath.
    val bytes = Res::class.java.classLoader.getResourceAsStream(VALUES)!!.use { it.readBytes() }
    buildMap {
        var start = 0
        while (start < bytes.size) {
            // Splits on the newline byte, not on decoded text, so start and end stay byte offsets,
            // which ResourceItem needs when a line holds multi-byte UTF-8.
            var end = bytes.indexOf('\n'.code.toByte(), start)
            // A last line with no newline after it runs to the end of the file.
            if (end < 0) end = bytes.size
            val line = String(bytes, start, end - start, Charsets.UTF_8)
            // The key is everything before the last '|', so a line "string|btn_dismiss|<text>" is
            // stored under "string|btn_dismiss". The size leaves out the newline. For example,
            // lines of 20 and 31 bytes give (0, 20) and (21, 31). A repeated key overwrites the
            // earlier record.
            put(line.substringBeforeLast('|'), start.toLong() to (end - start).toLong())
            // Steps past the newline; when end was set to bytes.size this moves start beyond the
            // end and stops the loop.
            start = end + 1
        }
    }
}

/**
 * A linear scan starting at from. It returns -1 when the byte is absent, including when from is at
 * or past the end.
 */
private fun ByteArray.indexOf(byte: Byte, from: Int): Int = (from until size).firstOrNull { this[it] == byte } ?: -1

/**
 * Builds the single-item set a resource needs, with no qualifiers, so this is the only variant the
 * reader can choose.
 */
private fun item(type: String, key: String): Set<ResourceItem> {
    // getValue throws NoSuchElementException for a key that is not in the file; item("string",
    // "x") looks up "string|x".
    val (offset, size) = records.getValue("$type|$key")
    // The path, offset and size alone locate the text; the key is not passed again.
    return setOf(ResourceItem(emptySet(), VALUES, offset, size))
}

/**
 * The id is "type:key" and the name is the key. The type here must match the prefix in the file's
 * lines, which is "plurals" for these two.
 */
val Res.plurals.horse_count: PluralStringResource by lazy { PluralStringResource("plurals:horse_count", "horse_count", item("plurals", "horse_count")) }
val Res.plurals.member_count: PluralStringResource by lazy { PluralStringResource("plurals:member_count", "member_count", item("plurals", "member_count")) }
/**
 * Every string accessor follows this pattern with type "string". Adding a resource means adding
 * its line to the file and one line here, with the key written the same in the property name, the
 * id, the name and the lookup.
 */
val Res.string.a11y_collapse: StringResource by lazy { StringResource("string:a11y_collapse", "a11y_collapse", item("string", "a11y_collapse")) }
val Res.string.a11y_expand: StringResource by lazy { StringResource("string:a11y_expand", "a11y_expand", item("string", "a11y_expand")) }
val Res.string.all_stables_empty: StringResource by lazy { StringResource("string:all_stables_empty", "all_stables_empty", item("string", "all_stables_empty")) }
val Res.string.all_stables_empty_subtitle: StringResource by lazy { StringResource("string:all_stables_empty_subtitle", "all_stables_empty_subtitle", item("string", "all_stables_empty_subtitle")) }
val Res.string.all_stables_filter_ph: StringResource by lazy { StringResource("string:all_stables_filter_ph", "all_stables_filter_ph", item("string", "all_stables_filter_ph")) }
val Res.string.all_stables_owner_label: StringResource by lazy { StringResource("string:all_stables_owner_label", "all_stables_owner_label", item("string", "all_stables_owner_label")) }
val Res.string.all_stables_search: StringResource by lazy { StringResource("string:all_stables_search", "all_stables_search", item("string", "all_stables_search")) }
val Res.string.all_stables_title: StringResource by lazy { StringResource("string:all_stables_title", "all_stables_title", item("string", "all_stables_title")) }
val Res.string.all_stables_total: StringResource by lazy { StringResource("string:all_stables_total", "all_stables_total", item("string", "all_stables_total")) }
val Res.string.breeds_create_error: StringResource by lazy { StringResource("string:breeds_create_error", "breeds_create_error", item("string", "breeds_create_error")) }
val Res.string.breeds_created: StringResource by lazy { StringResource("string:breeds_created", "breeds_created", item("string", "breeds_created")) }
val Res.string.breeds_update_error: StringResource by lazy { StringResource("string:breeds_update_error", "breeds_update_error", item("string", "breeds_update_error")) }
val Res.string.breeds_updated: StringResource by lazy { StringResource("string:breeds_updated", "breeds_updated", item("string", "breeds_updated")) }
val Res.string.btn_dismiss: StringResource by lazy { StringResource("string:btn_dismiss", "btn_dismiss", item("string", "btn_dismiss")) }
val Res.string.btn_refresh: StringResource by lazy { StringResource("string:btn_refresh", "btn_refresh", item("string", "btn_refresh")) }
/**
 * The stables screens show this text when an exception has no message of its own.
 */
val Res.string.common_error_generic: StringResource by lazy { StringResource("string:common_error_generic", "common_error_generic", item("string", "common_error_generic")) }
val Res.string.common_retry: StringResource by lazy { StringResource("string:common_retry", "common_retry", item("string", "common_retry")) }
val Res.string.nav_stables: StringResource by lazy { StringResource("string:nav_stables", "nav_stables", item("string", "nav_stables")) }
val Res.string.ration_housing_barn: StringResource by lazy { StringResource("string:ration_housing_barn", "ration_housing_barn", item("string", "ration_housing_barn")) }
val Res.string.ration_housing_lowland: StringResource by lazy { StringResource("string:ration_housing_lowland", "ration_housing_lowland", item("string", "ration_housing_lowland")) }
val Res.string.ration_housing_mountain: StringResource by lazy { StringResource("string:ration_housing_mountain", "ration_housing_mountain", item("string", "ration_housing_mountain")) }
/**
 * Order in this list has no effect, since each accessor looks up its own key.
 */
val Res.string.stables_updated: StringResource by lazy { StringResource("string:stables_updated", "stables_updated", item("string", "stables_updated")) }
val Res.string.nav_stables_management: StringResource by lazy { StringResource("string:nav_stables_management", "nav_stables_management", item("string", "nav_stables_management")) }
val Res.string.nav_users: StringResource by lazy { StringResource("string:nav_users", "nav_users", item("string", "nav_users")) }
val Res.string.users_title: StringResource by lazy { StringResource("string:users_title", "users_title", item("string", "users_title")) }
val Res.string.users_search: StringResource by lazy { StringResource("string:users_search", "users_search", item("string", "users_search")) }
val Res.string.users_total: StringResource by lazy { StringResource("string:users_total", "users_total", item("string", "users_total")) }
val Res.string.users_empty: StringResource by lazy { StringResource("string:users_empty", "users_empty", item("string", "users_empty")) }
val Res.string.users_empty_subtitle: StringResource by lazy { StringResource("string:users_empty_subtitle", "users_empty_subtitle", item("string", "users_empty_subtitle")) }
val Res.string.user_created: StringResource by lazy { StringResource("string:user_created", "user_created", item("string", "user_created")) }
val Res.string.user_updated: StringResource by lazy { StringResource("string:user_updated", "user_updated", item("string", "user_updated")) }
val Res.string.user_activated: StringResource by lazy { StringResource("string:user_activated", "user_activated", item("string", "user_activated")) }
val Res.string.user_deactivated: StringResource by lazy { StringResource("string:user_deactivated", "user_deactivated", item("string", "user_deactivated")) }
val Res.string.stable_created_for_user: StringResource by lazy { StringResource("string:stable_created_for_user", "stable_created_for_user", item("string", "stable_created_for_user")) }
val Res.string.owner_self_label: StringResource by lazy { StringResource("string:owner_self_label", "owner_self_label", item("string", "owner_self_label")) }
val Res.string.nav_plan_templates: StringResource by lazy { StringResource("string:nav_plan_templates", "nav_plan_templates", item("string", "nav_plan_templates")) }
val Res.string.plan_templates_title: StringResource by lazy { StringResource("string:plan_templates_title", "plan_templates_title", item("string", "plan_templates_title")) }
val Res.string.plan_templates_search: StringResource by lazy { StringResource("string:plan_templates_search", "plan_templates_search", item("string", "plan_templates_search")) }
val Res.string.plan_templates_total: StringResource by lazy { StringResource("string:plan_templates_total", "plan_templates_total", item("string", "plan_templates_total")) }
val Res.string.plan_templates_empty: StringResource by lazy { StringResource("string:plan_templates_empty", "plan_templates_empty", item("string", "plan_templates_empty")) }
val Res.string.plan_templates_empty_subtitle: StringResource by lazy { StringResource("string:plan_templates_empty_subtitle", "plan_templates_empty_subtitle", item("string", "plan_templates_empty_subtitle")) }
val Res.string.plan_template_created: StringResource by lazy { StringResource("string:plan_template_created", "plan_template_created", item("string", "plan_template_created")) }
val Res.string.plan_template_updated: StringResource by lazy { StringResource("string:plan_template_updated", "plan_template_updated", item("string", "plan_template_updated")) }
val Res.string.nav_breeds: StringResource by lazy { StringResource("string:nav_breeds", "nav_breeds", item("string", "nav_breeds")) }
val Res.string.breeds_title: StringResource by lazy { StringResource("string:breeds_title", "breeds_title", item("string", "breeds_title")) }
val Res.string.breeds_search: StringResource by lazy { StringResource("string:breeds_search", "breeds_search", item("string", "breeds_search")) }
val Res.string.breeds_total: StringResource by lazy { StringResource("string:breeds_total", "breeds_total", item("string", "breeds_total")) }
val Res.string.breeds_empty: StringResource by lazy { StringResource("string:breeds_empty", "breeds_empty", item("string", "breeds_empty")) }
val Res.string.breeds_empty_subtitle: StringResource by lazy { StringResource("string:breeds_empty_subtitle", "breeds_empty_subtitle", item("string", "breeds_empty_subtitle")) }
val Res.string.herd_check_not_found: StringResource by lazy { StringResource("string:herd_check_not_found", "herd_check_not_found", item("string", "herd_check_not_found")) }
/**
 * Like every other accessor, this one fails on first use, not at startup, if its line is absent.
 */
val Res.string.herd_check_removed: StringResource by lazy { StringResource("string:herd_check_removed", "herd_check_removed", item("string", "herd_check_removed")) }
