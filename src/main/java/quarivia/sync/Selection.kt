package quarivia.sync

/**
 * Comma-separated rules: +glob includes, -glob excludes, matched against the path relative to the
 * local folder with '/'. The last rule that matches decides; none matching excludes. '*' matches
 * within one folder name, '**' across folders.
 */
class Selection(rules: String) {
    private val rules = rules.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        .map { rule -> (rule[0] != '-') to globToRegex(rule.trimStart('+', '-')) }

    fun includes(path: String): Boolean = rules.lastOrNull { it.second.matches(path) }?.first ?: false

    private fun globToRegex(glob: String): Regex {
        val regex = StringBuilder()
        var i = 0
        while (i < glob.length) {
            when {
                glob.startsWith("**/", i) -> regex.append("(.*/)?").also { i += 3 }
                glob.startsWith("**", i) -> regex.append(".*").also { i += 2 }
                glob[i] == '*' -> regex.append("[^/]*").also { i++ }
                else -> regex.append(Regex.escape(glob[i].toString())).also { i++ }
            }
        }
        return Regex(regex.toString())
    }
}
