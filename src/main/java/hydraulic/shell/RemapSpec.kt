package hydraulic.shell

import java.nio.file.FileSystems
import java.nio.file.Paths

/**
 * Rules for renaming or dropping archive entries as they are extracted. `-GLOB` drops the paths that match;
 * `GLOB -> TARGET` replaces the literal start of GLOB (the text before its first wildcard) with TARGET. Globs are
 * read as java.nio's "glob:" syntax. The first rule that matches decides, and a path no rule matches is kept.
 */
class RemapSpec(rules: List<String>) {
    private class Rule(glob: String, val target: String?) {
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$glob")
        val literalStart = glob.takeWhile { it !in "*?[{\\" }
    }

    private val rules = rules.map { rule ->
        if (rule.startsWith("-")) {
            // A drop rule has a null target; trim allows a space after the dash.
            Rule(rule.substring(1).trim(), null)
        } else {
            // limit 2 keeps any later -> as part of the target.
            val parts = rule.split("->", limit = 2)
            require(parts.size == 2) { "Remap rule should be -GLOB or GLOB -> TARGET: $rule" }
            Rule(parts[0].trim(), parts[1].trim())
        }
    }

    /** The new path for [path], or null if it is dropped. */
    fun map(path: String): String? {
        val rule = rules.firstOrNull { it.matcher.matches(Paths.get(path)) } ?: return path
        return rule.target?.let { it + path.removePrefix(rule.literalStart) }
    }
}
