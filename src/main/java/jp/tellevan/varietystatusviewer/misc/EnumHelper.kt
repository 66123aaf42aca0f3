package jp.tellevan.varietystatusviewer.misc

class EnumHelper {

    companion object {
        // Reified type parameter
        inline fun <reified T> fromInt(enumValue: Int): T {
            // Reified type parameter can be accessed as a Class
            val enumClass = Class.forName(T::class.java.name)
            return (enumClass.enumConstants as Array<Enum<*>>).first { it.ordinal == enumValue } as T
        }

    }

}
