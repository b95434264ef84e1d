/*
 * Builds the one Moshi instance used to map the models to and from JSON, with a custom adapter for
 * date-times.
 */
package eve.esi.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * The JSON mapping of the models. Date-times are ISO-8601 text such as "2030-01-10T19:00:00Z".
 */
object Serializer {
    /**
     * The date-time adapter is added before KotlinJsonAdapterFactory, so Moshi consults it first
     * for OffsetDateTime.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(OffsetDateTimeAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()

    private object OffsetDateTimeAdapter {
        @ToJson
        fun toJson(value: OffsetDateTime): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value)

        // OffsetDateTime.parse throws DateTimeParseException for text without an offset.
        @FromJson
        fun fromJson(value: String): OffsetDateTime = OffsetDateTime.parse(value)
    }
}
