package me.jalvavia.data.model.article

/**
 * The measure-unit list of the article form is the same `{id, name, abbreviation, code}` unit.
 */
typealias MeasureUnit = me.jalvavia.data.model.MeasureUnit
