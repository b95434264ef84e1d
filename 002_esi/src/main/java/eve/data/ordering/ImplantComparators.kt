/*
 * Supplies three comparators for ordering implant variations. Each reads a rank out of the
 * implant's name and returns 0 when either implant has none, so they are meant to be chained with
 * then(): a pair that one comparator cannot rank stays tied for the next.
 */
package eve.data.ordering

import eve.data.ImplantType

/**
 * The number at the end of a numbered implant's name, e.g. 903 in "... Repair Proficiency RP-903".
 */
private val ImplantType.number: Int?
    get() = Regex("""-(\d+)$""").find(name)?.groupValues?.get(1)?.toInt()

/**
 * Orders numbered implants by their number; implants without a number are equal to any other.
 */
val IMPLANT_NUMBERS_COMPARATOR: Comparator<ImplantType> = Comparator { a, b ->
    val (numberA, numberB) = a.number to b.number
    // For names ending in RP-901 and RP-905 this compares 901 with 905 and gives a negative
    // result. A name without the trailing dash and digits ties with anything.
    if (numberA == null || numberB == null) 0 else numberA.compareTo(numberB)
}

/**
 * The list index is the rank. "Ocular Filter - Improved" matches at index 3 and sorts after
 * "Ocular Filter - Basic" at index 1. A grade may lead the name followed by a space, as in
 * "Limited Ocular Filter", or end it after " - ".
 */
private val LEARNING_IMPLANT_GRADES = listOf("Limited", "Basic", "Standard", "Improved", "Advanced", "Elite")

/**
 * The position of a learning implant's grade, e.g. "Ocular Filter - Improved", among
 * [LEARNING_IMPLANT_GRADES].
 */
private val ImplantType.learningGrade: Int?
    get() = LEARNING_IMPLANT_GRADES.indexOfFirst { grade -> name.startsWith("$grade ") || name.endsWith(" - $grade") }
        .takeIf { it >= 0 }

/**
 * Orders learning implants by grade, from Limited to Elite; other implants are equal to any other.
 */
val LEARNING_IMPLANTS_COMPARATOR: Comparator<ImplantType> = Comparator { a, b ->
    val (gradeA, gradeB) = a.learningGrade to b.learningGrade
    if (gradeA == null || gradeB == null) 0 else gradeA.compareTo(gradeB)
}

/**
 * Listed from lowest to highest, so the index is the rank.
 */
private val PIRATE_IMPLANT_GRADES = listOf("Low-grade", "Mid-grade", "High-grade")

/**
 * Index of the grade word that starts the name, e.g. 1 for "Mid-grade Slave Beta", or null when no
 * grade word does.
 */
private val ImplantType.pirateGrade: Int?
    get() = PIRATE_IMPLANT_GRADES.indexOfFirst { name.startsWith("$it ") }.takeIf { it >= 0 }

/**
 * Orders the implants of a pirate set that go in the same slot by grade, from Low-grade to
 * High-grade; other implants are equal to any other.
 */
val SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> = Comparator { a, b ->
    val (gradeA, gradeB) = a.pirateGrade to b.pirateGrade
    if (gradeA == null || gradeB == null) 0 else gradeA.compareTo(gradeB)
}
