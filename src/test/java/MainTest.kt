/*
 * Builds a mod jar in a temporary directory from three ASM-generated mixin classes and a mixin
 * config, runs start on it with the mappings.tiny test resource, and checks the exit status, the
 * written refmap and the renamed members of one rewritten class. run assembles and processes the
 * jar; refmap also requires status 0 and parses test.refmap.json from the output; fabric adds the
 * fabric.mod.json that names the config. The expected intermediary names depend on that resource.
 */
import java.io.File
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type
import org.objectweb.asm.tree.*

class MainTest {
    // JUnit creates a new instance for each test by default, so each test gets its own directory,
    // while repeated run calls within one test overwrite out.jar.
    private val dir = Files.createTempDirectory("remap").toFile()
    private val out = File(dir, "out.jar")
    private val entity = "Lnet/minecraft/entity/Entity;"
    private val vec = "Lnet/minecraft/util/math/Vec3d;"
    private val mixinPackage = "Lorg/spongepowered/asm/mixin/"
    private val injection = "${mixinPackage}injection/"

    // values alternate name and value, the layout MixinReader's value() reads back.
    private fun annotation(desc: String, vararg values: Any) = AnnotationNode(desc).also { it.values = values.toList() }

    // TAIL points are built with an empty target.
    private fun at(value: String, target: String = "") = annotation("${injection}At;", "value", value, "target", target)

    // Abstract methods carry no code; their annotations go in the invisible list, which
    // MixinReader also searches.
    private fun method(name: String, desc: String, vararg annotations: AnnotationNode) =
        MethodNode(ACC_ABSTRACT, name, desc, null, null).also { it.invisibleAnnotations = annotations.toList() }

    /** Each mixin also has the field age, which EntityMixin's method bump uses with getPos(). */
    private fun mixin(name: String, access: Int, mixin: AnnotationNode, vararg methods: MethodNode): Pair<String, ByteArray> {
        val node = ClassNode()
        node.visit(V17, access or ACC_ABSTRACT, "com/example/mixin/$name", null, "java/lang/Object", null)
        node.invisibleAnnotations = listOf(mixin)
        node.methods.addAll(methods)
        // age and bump are added after the given methods, so bump is always the last method, which
        // the first test relies on.
        node.visitField(ACC_PUBLIC, "age", "I", null, null)
        val bump = node.visitMethod(0, "bump", "()V", null, null)
        // Both references are owned by the mixin class itself, so the test can check that uses of
        // shadowed members are renamed along with their declarations.
        bump.visitFieldInsn(GETFIELD, node.name, "age", "I")
        bump.visitMethodInsn(INVOKEVIRTUAL, node.name, "getPos", "()$vec", false)
        // bump has no return instruction or stack sizes; ClassWriter(0) writes it as is, and it is
        // only read back here, never loaded.
        return "${node.name}.class" to ClassWriter(0).also { node.accept(it) }.toByteArray()
    }

    /** Runs the tool on a jar of the three mixins, their config and the given files. */
    private fun run(loader: String, vararg files: Pair<String, String>): Int {
        // Targets are given here as a Type and in MoveMixin as a dotted class name; both must map
        // to class_1297.
        val mixinByEntity = annotation("${mixinPackage}Mixin;", "value", listOf(Type.getType(entity)))
        val classes = listOf(
            mixin("EntityMixin", 0, mixinByEntity,
                method("getPos", "()$vec"),
                method("onConnected", "(${entity}${injection}callback/CallbackInfoReturnable;)V",
                    annotation("${injection}Inject;", "method", listOf("isConnectedThroughVehicle"),
                        "at", listOf(at("INVOKE", "${entity}getPos()$vec"), at("TAIL")))),
                method("redirectX", "($vec)D",
                    annotation("${injection}Redirect;", "method", listOf("tick"), "at", at("FIELD", "${vec}x:D")))),
            mixin("MoveMixin", 0, annotation("${mixinPackage}Mixin;", "targets", listOf("net.minecraft.entity.Entity")),
                method("scale", "(${injection}invoke/arg/Args;)V",
                    annotation("${injection}ModifyArgs;", "method", listOf("tick()V"), "at", at("INVOKE", "${entity}move(DD)V")))),
            mixin("EntityAccessor", ACC_INTERFACE, mixinByEntity,
                method("getAge", "()I", annotation("${mixinPackage}gen/Accessor;")),
                method("callTick", "()V", annotation("${mixinPackage}gen/Invoker;", "value", "tick")),
                method("invokeGetPos", "()$vec", annotation("${mixinPackage}gen/Invoker;")))
        )
        // EntityAccessor sits under client so that array is exercised too; the jar holds no
        // refmap, so the output's refmap comes only from the tool.
        val config = """{"package": "com.example.mixin", "mixins": ["EntityMixin", "MoveMixin"], "client": ["EntityAccessor"], "refmap": "test.refmap.json"}"""
        val jar = File(dir, "mod.jar")
        JarOutputStream(jar.outputStream()).use {
            // putNextEntry closes the previous entry, so no closeEntry call is needed.
            for ((name, content) in classes + (files.toList() + ("test.mixins.json" to config)).map { (name, text) -> name to text.toByteArray() }) {
                it.putNextEntry(JarEntry(name))
                it.write(content)
            }
        }
        val mappings = File(javaClass.getResource("/mappings.tiny")!!.toURI())
        return start(arrayOf(loader, jar.path, mappings.path, out.path))
    }

    private fun refmap(loader: String, vararg files: Pair<String, String>): JsonObject {
        assertEquals(0, run(loader, *files))
        val jar = JarFile(out)
        return JsonParser.parseString(jar.getInputStream(jar.getJarEntry("test.refmap.json")).reader().readText()).asJsonObject
    }

    private fun fabric() = refmap("Fabric", "fabric.mod.json" to """{"mixins": ["test.mixins.json"]}""")

    private fun assertMapped(refmap: JsonObject, mixin: String, vararg entries: Pair<String, String>) {
        for ((key, value) in entries)
            assertEquals(value, refmap["mappings"].asJsonObject["com/example/mixin/$mixin"].asJsonObject[key]?.asString, key)
    }

    @Test
    fun fabricJarGetsIntermediaryShadowsAndTargetClasses() {
        val refmap = fabric()
        for (mixin in listOf("EntityMixin", "MoveMixin", "EntityAccessor"))
            assertMapped(refmap, mixin, "net/minecraft/entity/Entity" to "net/minecraft/class_1297")
        // Fabric's data key must hold the same content as mappings.
        assertEquals(refmap["mappings"], refmap["data"].asJsonObject["named:intermediary"])

        val jar = JarFile(out)
        val node = ClassNode()
        ClassReader(jar.getInputStream(jar.getJarEntry("com/example/mixin/EntityMixin.class")).readBytes()).accept(node, 0)
        // The shadow field and shadow method getPos take intermediary names, while handler methods
        // keep theirs.
        assertEquals("field_6012", node.fields.single().name)
        assertEquals(listOf("method_19538", "onConnected", "redirectX", "bump"), node.methods.map { it.name })
        val uses = node.methods.last().instructions.map { (it as? FieldInsnNode)?.name ?: (it as MethodInsnNode).name }
        assertEquals(listOf("field_6012", "method_19538"), uses)
    }

    @Test
    fun forgeJarUsesFirstConfigAndSeargeData() {
        // The manifest lists two configs but only the first exists in the jar, so status 0 shows
        // the first is the one used.
        val refmap = refmap("Forge", "META-INF/MANIFEST.MF" to "Manifest-Version: 1.0\nMixinConfigs: test.mixins.json,other.mixins.json\n")
        // refmap is parsed before fabric() overwrites out.jar.
        assertEquals(fabric()["mappings"], refmap["data"].asJsonObject["searge"])
    }

    @Test
    fun jarWithoutConfigIsRefused() {
        // Neither fabric.mod.json nor a manifest is present, so no config is found.
        assertEquals(1, run("Fabric"))
    }

    @Test
    fun injectorsMapToTheOverloadOfTheirDescriptor() {
        val refmap = fabric()
        // tick is a bare name, while onConnected's Entity parameter narrows
        // isConnectedThroughVehicle to the overload taking an Entity.
        assertMapped(refmap, "EntityMixin", "tick" to "Lnet/minecraft/class_1297;method_5773()V",
            "isConnectedThroughVehicle" to "Lnet/minecraft/class_1297;method_5722(Lnet/minecraft/class_1297;)Z")
        // MoveMixin carries the descriptor inside the method string itself.
        assertMapped(refmap, "MoveMixin", "tick()V" to "Lnet/minecraft/class_1297;method_5773()V")
    }

    @Test
    fun invokeAndFieldPointsMapAndOthersDoNot() {
        val refmap = fabric()
        assertMapped(refmap, "EntityMixin", "${entity}getPos()$vec" to "Lnet/minecraft/class_1297;method_19538()Lnet/minecraft/class_243;",
            "${vec}x:D" to "Lnet/minecraft/class_243;field_1352:D")
        assertMapped(refmap, "MoveMixin", "${entity}move(DD)V" to "Lnet/minecraft/class_1297;method_5784(DD)V")
        // Five keys: the Entity class, the two injector methods, the INVOKE point and the FIELD
        // point; the TAIL point adds none.
        assertEquals(5, refmap["mappings"].asJsonObject["com/example/mixin/EntityMixin"].asJsonObject.size())
    }

    @Test
    fun accessorsAndInvokersMapByValueOrStrippedName() {
        // age and getPos come from stripping getAge and invokeGetPos, and tick from callTick's
        // explicit value.
        assertMapped(fabric(), "EntityAccessor", "age" to "field_6012:I", "tick" to "method_5773()V",
            "getPos" to "method_19538()Lnet/minecraft/class_243;")
    }
}
