package firebasecore

/** The time of a local write. */
class WriteTime(@JvmField val date: java.util.Date)
