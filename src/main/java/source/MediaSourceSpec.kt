/*
 * Declares empty marker types for a period id and for load data.
 */
package source

class MediaSourceSpec {
  class PeriodId
}

class LoadData
