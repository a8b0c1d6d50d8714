/*
 * Parses a JVM signature with ASM's SignatureReader while the object is constructed, collecting
 * each parameter type and the return type as descriptor strings. Two flags track whether a
 * parameter or the return type is being visited. arrayDimension counts the "[" prefixes to place
 * before the next type. returnType stays "V" unless a return type is visited.
 */
import org.objectweb.asm.Opcodes
import org.objectweb.asm.signature.SignatureReader
import org.objectweb.asm.signature.SignatureVisitor

class SignatureNode(signature: String) : SignatureVisitor(Opcodes.ASM9) {
    private var listeningParams: Boolean = false
    private var listeningReturnType: Boolean = false
    private var arrayDimension = 0

    val params = mutableListOf<String>()
    var returnType: String = "V"

    init {
        SignatureReader(signature).accept(this)
    }

    override fun visitParameterType(): SignatureNode {
        listeningParams = true
        listeningReturnType = false
        arrayDimension = 0
        return this
    }

    override fun visitReturnType(): SignatureNode {
        listeningParams = false
        listeningReturnType = true
        arrayDimension = 0
        return this
    }

    override fun visitArrayType(): SignatureNode {
        arrayDimension++
        return this
    }

    override fun visitBaseType(descriptor: Char) {
        if (listeningParams) {
            // For example, an int[][] parameter arrives as two visitArrayType calls and then
            // visitBaseType('I'), which gives "[[I".
            params.add("[".repeat(arrayDimension) + descriptor)
            arrayDimension = 0
        } else if (listeningReturnType) {
            returnType = "[".repeat(arrayDimension) + descriptor
            listeningReturnType = false
            arrayDimension = 0
        }
        super.visitBaseType(descriptor)
    }

    override fun visitClassType(name: String) {
        if (listeningParams) {
            params.add("[".repeat(arrayDimension) + 'L' + name + ';')
            // Clearing the flag keeps class types visited later as type arguments, as in
            // List<String>, from being added as extra parameters.
            listeningParams = false
            arrayDimension = 0
        } else if (listeningReturnType) {
            returnType = "[".repeat(arrayDimension) + 'L' + name + ';'
            listeningReturnType = false
            arrayDimension = 0
        }
        super.visitClassType(name)
    }

    override fun visitEnd() {
        listeningParams = false
        listeningReturnType = false
        arrayDimension = 0
        super.visitEnd()
    }
}
