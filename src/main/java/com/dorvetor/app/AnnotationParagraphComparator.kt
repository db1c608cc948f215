package com.dorvetor.app

import com.dorvetor.app.data.Annotation

// Helper to compare annotations by paragraph position.
private class AnnotationParagraphComparator : Comparator<Annotation> {
    /**
     * Orders by paragraphIndex only, so annotations in the same paragraph compare as equal.
     */
    override fun compare(a: Annotation, b: Annotation): Int {
        return a.paragraphIndex.compareTo(b.paragraphIndex)
    }
}
