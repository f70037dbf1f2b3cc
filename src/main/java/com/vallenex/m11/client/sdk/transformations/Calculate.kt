/*
 * Evaluates a numeric expression tree, built from maps of "op" and "args", against the input.
 * transform takes the tree from the definition's "operation" key or from the definition itself,
 * and returns null when that is not a map. If evaluation throws, the definition's "default" is
 * projected against the input instead, or null is returned when there is no default.
 * executeOperation resolves its args through evalArg, which calls back into executeOperation for
 * nested maps and interpolates strings, then applies the operator to the resulting doubles.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.validate.DefinitionError
import com.vallenex.m11.client.sdk.validate.ValidationError
import kotlin.math.roundToLong
import kotlin.math.sign

object Calculate : Transform {

    private const val LOCAL_DEBUG = false

    /**
     * Being inline with a lambda, the message is built only when LOCAL_DEBUG is true.
     */
    private inline fun debug(message: () -> String) {
        if (LOCAL_DEBUG) {
            println("[isomorph.Calculate] ${message()}")
        }
    }
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        fun error(): Any? {
            return Utils.getByKey(definition, "default")?.let { projector.project(input, it, options) }
        }
        val operation = (Utils.getByKey(definition, "operation") ?: definition) as? Map<String, Any?> ?: return null
        return try {
            executeOperation(op = operation, input = input, projector = projector, options = options)
        } catch (e: Throwable) {
            // Catching Throwable means an unknown operator, a missing args key or a non-numeric
            // interpolation all end up here.
            error()
        }
    }

    private fun executeOperation(op: Map<String, Any?>, input: Any?, projector: Projector, options: Map<String, Any?>?): Double {
        debug {"executeOperation($op, $input)" }
        val operation = op["op"]
        val args = evalArg(Utils.asArray(op["args"]!!),
            input, projector, options
        ) as List<Double>

        return when (operation) {
            "+" -> args.sum()
            "-" -> subtract(args)

            "*" -> multiply(args)
            "/" -> divide(args)
            "%" -> {
                val op1 = (args[0] as Number).toDouble()
                val op2 = (args[1] as Number).toDouble()
                // Kotlin's % keeps the dividend's sign: -7 % 3 gives -1, which the adjustment
                // below turns into 2, while 7 % -3 gives 1 and becomes -2.
                var r = op1 % op2
                // the remainder takes the sign of the divisor
                if (r != 0.0 && r.sign != op2.sign) {
                    r += op2
                }
                r
            }
            "ceil" -> {
                kotlin.math.ceil((args[0] as Number).toDouble())
            }
            "floor" -> {
                kotlin.math.floor((args[0] as Number).toDouble())
            }
            "max" -> args.max()
            "min" -> args.min()
            "round" -> {
                ((args[0] as Number).toDouble().roundToLong().toDouble())
            }
            else -> DefinitionError.throwDefinition("Unknown operation '$operation'", "transformation")
        }
    }

    /**
     * Numbers become doubles, strings are interpolated, lists are evaluated element by element and
     * then flattened, and maps are nested operations; null or any other type raises a validation
     * error.
     */
    private fun evalArg(arg: Any?, input: Any?, projector: Projector, options: Map<String, Any?>?): Any {
        debug {"evalArg(${arg?.let { it::class.simpleName }}, $input)" }
        return when (arg) {
            is Number -> arg.toDouble()
            is String -> evalString(arg, input, projector, options)

            is List<*> -> Utils.flattenList(arg.map { evalArg(it, input, projector, options) })
            is Map<*, *> -> executeOperation(arg as Map<String, Any?>, input, projector, options)
            else -> {
                throw ValidationError.forType(definitionOrigin = arg, path = "args", type = "string|number|object|array")
            }
        }

    }

    private fun evalString(arg: String, input: Any?, projector: Projector, options: Map<String, Any?>?): Any {
        debug {"evalString($arg, $input)" }
        if (input is List<*>) {
            // A list input evaluates the same string once per element, which yields a list of
            // numbers.
            return input.map { evalString(arg, it, projector, options) }
        } else {
            val value = Interpolate.transform(input, arg, projector, options)
            return Utils.toDoubleOrNull(value)
                ?: throw ValidationError.forType(definitionOrigin = value, path = "args", type = "number", message = "Interpolation of '$arg' produced not a number '$value'")
        }
    }

    private fun subtract(args: List<Double>): Double {
        debug { "subtract($args) "}
        // Folds left to right, so [10, 3, 2] gives 5; an empty list throws, and transform turns
        // that into the default.
        return args.reduce { v1, v2 -> v1 - v2 }
    }

    private fun multiply(args: List<Double>): Double {
        debug { "multiply($args) "}
        return args.reduce { v1, v2 -> v1 * v2 }
    }

    private fun divide(args: List<Double>): Double {
        debug { "divide($args) "}
        // [100, 5, 2] gives 10; a zero divisor yields Infinity or NaN instead of throwing.
        return args.reduce { v1, v2 -> v1 / v2 }
    }
}
