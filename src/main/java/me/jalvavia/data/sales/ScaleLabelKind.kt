package me.jalvavia.data.sales

/** `28` = weight label, `29` = counter label, as encoded in the barcode prefix. */
enum class ScaleLabelKind { WEIGHT, COUNT }
