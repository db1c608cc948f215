/*
 * Defines the fixed set of companion characters as one ordered list, and resolves an id to a
 * character and a character to one of its celebration lines. The order of entries matters, because
 * the first entry is the fallback whenever an id can't be matched. mainCharacterLine looks up the
 * character and picks a line with seed modulo the number of celebration lines. For example, seed 4
 * with three lines picks index 1.
 */
package com.dorvetor.app.data

/**
 * Each entry passes its text, colours and line lists to KivoCharacter by position, so entries must
 * keep that argument order. The list must never be empty, because characterById calls first() on
 * it.
 */
val KIVO_CHARACTERS = listOf(
    KivoCharacter(
        "nova", "نوفا", "fox", "مستكشفة فضولية",
        "ذكية وفضولية وبتحب تفكّر معاك بصوت عالي.",
        "يلا نفتح صفحة جديدة… معرفة جديدة!", "عندك فضول النهارده؟ أنا معاك خطوة بخطوة.",
        "#7566E8", "#FFCB69",
        "أنا نوفا. بجمع الأفكار زي النجوم، وبهيّئلك الامتحانات كأنها مغامرة.",
        listOf("يلااا! صفحة جديدة اتفتحت في دماغك!", "أنا فخورة بيك! كمّل كده.", "شفت؟ الفضول بيوصل لحاجات حلوة."),
        listOf("الغلط ده خريطة بتوريك فين ترجع.", "قربت جدًا. خلينا نراجع النقطة دي ونحاول تاني.", "مش مشكلة! حتى المستكشفين بيغلطوا."),
    ),
    KivoCharacter(
        "mochi", "موتشي", "cat", "كسول لطيف",
        "هادي وبيحب المذاكرة القصيرة اللي من غير ضغط.",
        "مذاكرة شوية أحسن من ولا حاجة… يلا نبدأ؟", "مش لازم تكون بطل النهارده. ٢٥ دقيقة وخلاص.",
        "#FFCB69", "#FF8B83",
        "أنا موتشي. هخليك تذاكر من غير توتر، وهنام معاك بعدها.",
        listOf("برافو… أنا فخور. بس تعال ناخد بريك صغير.", "خلصت؟ عظيم! المخدة بتستناك.", "شفت؟ مش لازم تبقى مرهق عشان تنجح."),
        listOf("خد نفس… ونرجع للسؤال تاني.", "الغلط مش نهاية العالم. مش كده؟", "واحدة واحدة، من غير ضغط."),
    ),
    KivoCharacter(
        "pixel", "بيكسل", "robot", "روبوت متحمس",
        "منظم ومتحمس وبيحوّل كل هدف لخطة.",
        "XP detected! يلا نكسّر الأهداف!", "خطة النهارده جاهزة. مهمة واحدة وتبدأ.",
        "#71C9A5", "#7566E8",
        "أنا بيكسل. بخطط، أتابع، وأحتفل بيك لما تخلص كل شابتر.",
        listOf("XP +100! نظامك شغال بكفاءة!", "مهمة مكتملة. النتيجة: ممتاز!", "البيانات بتقول إنك بتتحسن. أنا مبسوط."),
        listOf("خطأ مسجّل… بس ده بيساعدنا نظبط الخطة.", "مش مشكلة. بنحدّث الملف ونرجع أقوى.", "المحاولة الجاية هتكون أفضل. أنا متأكد."),
    ),
    KivoCharacter(
        "sprout", "سباوت", "plant", "نمو هادي",
        "مطمئن وصبور وبيوريك تقدمك وهو بيكبر.",
        "واحدة واحدة… بتنمو.", "كل صفحة صغيرة بتفرق. أنا شايف نموّك.",
        "#71C9A5", "#FFCB69",
        "أنا سباوت. هدفنا مش السرعة، هدفنا إن المعرفة تثمر.",
        listOf("شفت؟ المعرفة بتنمو واحدة واحدة.", "كل إجابة صح ورقة جديدة. أنا بيكبر معاك.", "برافو! الجذور بقت أقوى."),
        listOf("مش كل ورقة بتطلع من أول مرة.", "خد وقتك… النمو محتاج صبر.", "نرجع للنقطة دي بعد شوية، وهتلاقيها أسهل."),
    ),
    KivoCharacter(
        "luna", "لونا", "owl", "بومة الليل",
        "منافسة وليلية وبتحب التحديات الصعبة.",
        "الليل بتاعنا… والـXP كمان.", "جاهز تتحدى نفسك النهارده؟ أنا في انتظارك.",
        "#5B5BD6", "#FF8B83",
        "أنا لونا. بمتحنك بأسئلة بتشغل دماغك، وبحتفل بكل انتصار.",
        listOf("قلتلك الليل بتاعنا!", "ده المستوى اللي بكلمك عنه. برافو!", "الجولة دي لصالحك. الجاية؟"),
        listOf("الغلط ده فرصة. خدها.", "المحترفين بيحبوا الأسئلة اللي بتغلطهم.", "مش النهارده؟ بكره نرجع ونكسب."),
    ),
)

/**
 * Returns the first character whose id equals the given id, so a duplicate id resolves to the
 * earliest entry. A null or unknown id, such as "fox", falls back to the first entry instead of
 * failing.
 */
fun characterById(id: String?): KivoCharacter =
    KIVO_CHARACTERS.firstOrNull { it.id == id } ?: KIVO_CHARACTERS.first()

/** The picked main character's celebration line, chosen by seed. */
fun mainCharacterLine(characterId: String, seed: Int = 0): String =
    characterById(characterId).celebrate[seed % characterById(characterId).celebrate.size]
