// Stand-in for the patched leanback that the app's code was written against (README, "Stand-ins"). Only leanback 1.0.0
// is served; this build step turns its classes, which tools/android-prep.sh unpacks into target/classes, into what the
// app's callers need, and hands everything else on to 1.0.0 unchanged:
//  1. WIDEN gives the listed members the access their callers use (and drops `final`); a private method that
//     becomes overridable is then called virtually inside its class;
//  2. the mixins in stubs/leanback/src (own code, written from the app's callers) are compiled against the widened
//     classes; each class named XPatch is merged into its superclass X: its fields and new methods are added, a method
//     that X already declares is replaced and the original stays as m$leanback for the mixin's super call; a mixin
//     constructor is added when X has none of that signature (its super(...) call becomes this(...)); nested classes
//     of a mixin become X$Patch..., any other class there is added as it is;
//  3. PlaybackTransportRowPresenter.ViewHolder takes the step of a seek without thumbnails from getSeekInterval.
// Run by the pom (exec-maven-plugin, generate-sources, after android-prep):
//   java -cp <test class path, holds ASM> LeanbackPatch.java <target/classes> <stubs/leanback/src> <source path>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.tools.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;
import org.objectweb.asm.tree.*;

public class LeanbackPatch {
    static final String W = "androidx/leanback/widget/", A = "androidx/leanback/app/";

    /** {class, member or null for the class itself, access}: what the app's code reaches. */
    static final String[][] WIDEN = {
        {W + "GridLayoutManager", null, "public"},
        {W + "GridLayoutManager", "mRowSizeSecondaryRequested", "protected"},
        {W + "GridLayoutManager", "mFixedRowSizeSecondary", "protected"},
        {W + "GridLayoutManager", "mRowSizeSecondary", "protected"},
        {W + "GridLayoutManager", "mMaxSizeSecondary", "protected"},
        {W + "GridLayoutManager", "mSpacingSecondary", "protected"},
        {W + "GridLayoutManager", "mSpacingPrimary", "protected"},
        {W + "GridLayoutManager", "mNumRowsRequested", "protected"},
        {W + "GridLayoutManager", "saveContext", "protected"},
        {W + "GridLayoutManager", "leaveContext", "protected"},
        {W + "GridLayoutManager", "getSizeSecondary", "protected"},
        {W + "GridLayoutManager", "measureScrapChild", "protected"},
        {W + "GridLayoutManager", "processRowSizeSecondary", "protected"},
        {W + "GridLayoutManager", "isItemFullyVisible", "public"},
        {W + "BaseGridView", "mLayoutManager", "protected"},
        {W + "PlaybackTransportRowPresenter$ViewHolder", "mCurrentTimeInMs", "protected"},
        {W + "PlaybackTransportRowPresenter$ViewHolder", "setCurrentPosition", "public"},
        {W + "PlaybackTransportRowPresenter$ViewHolder", "onForward", "public"},
        {W + "PlaybackTransportRowPresenter$ViewHolder", "onBackward", "public"},
        {W + "PlaybackTransportRowPresenter$ViewHolder", "stopSeek", "protected"},
        {W + "RowPresenter$ContainerViewHolder", null, "public"},
        {W + "RowPresenter$ContainerViewHolder", "mRowViewHolder", "public"},
        {W + "RowPresenter$ViewHolder", "mSelectLevel", "public"},
        {W + "ListRowPresenter", "setVerticalPadding", "protected"},
        {W + "HeaderItem", "getName", "public"},
        {W + "FocusHighlightHelper$BrowseItemFocusHighlight", "getScale", "package"},
        {W + "SeekBar", null, "public"},
        {W + "SeekBar", "mProgressPaint", "protected"},
        {W + "SeekBar", "mSecondProgressPaint", "protected"},
        {W + "SeekBar", "mBackgroundPaint", "protected"},
        {W + "SeekBar", "mKnobPaint", "protected"},
        {W + "SeekBar", "mProgressRect", "protected"},
        {W + "SeekBar", "mBackgroundRect", "protected"},
        {A + "BrandedSupportFragment", "mTitle", "protected"},
        {A + "BrandedSupportFragment", "getTitleHelper", "protected"},
        {A + "BaseRowSupportFragment", "getLayoutResourceId", "protected"},
        {A + "HeadersSupportFragment", "getLayoutResourceId", "protected"},
        {A + "RowsSupportFragment", "getLayoutResourceId", "protected"},
        {A + "SearchSupportFragment", "updateSearchBarVisibility", "protected"},
        {A + "BrowseSupportFragment", "startHeadersTransitionInternal", "public"},
        {A + "BrowseSupportFragment", "setSelection", "protected"},
        {A + "BrowseSupportFragment", "mHeaderClickedListener", "package"},
        {A + "BrowseSupportFragment", "mOnChildFocusListener", "package"},
        {A + "BrowseSupportFragment", "swapToMainFragment", "package"},
        {A + "BrowseSupportFragment", "expandMainFragment", "package"},
        {A + "BrowseSupportFragment", "createMainFragment", "package"},
        {A + "BrowseSupportFragment$FragmentHostImpl", null, "package"},
    };

    static final int ACCESS = Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED | Opcodes.ACC_PRIVATE;

    public static void main(String[] args) throws Exception {
        Path classes = Paths.get(args[0]), mixinSrc = Paths.get(args[1]);
        Map<String, ClassNode> patched = new TreeMap<>();
        for (String[] w : WIDEN) {
            ClassNode c = load(classes, w[0], patched);
            int access = w[2].equals("public") ? Opcodes.ACC_PUBLIC
                    : w[2].equals("protected") ? Opcodes.ACC_PROTECTED : 0;
            if (w[1] == null) {
                // Clearing the three access bits and ACC_FINAL before adding the listed one leaves
                // the class exactly public, protected or package-private, and open to subclassing,
                // whatever leanback 1.0.0 declared.
                c.access = c.access & ~ACCESS & ~Opcodes.ACC_FINAL | access;
                // javac reads a nested class's access from the InnerClasses entries of it and of its outer class
                int dollar = w[0].lastIndexOf('$');
                List<ClassNode> holders = dollar < 0 ? List.of(c)
                        : List.of(c, load(classes, w[0].substring(0, dollar), patched));
                for (ClassNode holder : holders)
                    for (InnerClassNode ic : holder.innerClasses)
                        if (ic.name.equals(w[0])) ic.access = ic.access & ~ACCESS & ~Opcodes.ACC_FINAL | access;
                continue;
            }
            int found = 0;
            for (FieldNode f : c.fields)
                if (f.name.equals(w[1])) { f.access = f.access & ~ACCESS & ~Opcodes.ACC_FINAL | access; found++; }
            for (MethodNode m : c.methods)
                if (m.name.equals(w[1])) {
                    // Inside its class, leanback calls a private method with INVOKESPECIAL.
                    // Rewriting those calls before the method is widened means an override in the
                    // app's subclass is reached from leanback's own code too.
                    if ((m.access & Opcodes.ACC_PRIVATE) != 0) callVirtually(c, m);
                    m.access = m.access & ~ACCESS & ~Opcodes.ACC_FINAL | access;
                    found++;
                }
            if (found == 0) throw new IllegalStateException("leanback has no " + w[0] + "." + w[1]);
        }
        for (ClassNode c : patched.values()) write(classes, c);

        Path out = classes.resolveSibling("leanback-patch");
        if (Files.exists(out)) for (Path p : find(out, ".class")) Files.delete(p);
        compile(classes, mixinSrc, args.length > 2 ? args[2] : "", out);
        Map<String, String> names = new HashMap<>();
        Map<String, ClassNode> stubs = new TreeMap<>();
        List<Path> files = find(out, ".class");
        for (Path p : files) {
            ClassNode n = new ClassNode();
            new ClassReader(Files.readAllBytes(p)).accept(n, 0);
            stubs.put(n.name, n);
            if (n.name.endsWith("Patch")) names.put(n.name, n.superName);
        }
        for (String name : stubs.keySet()) {
            int dollar = name.indexOf('$');
            if (dollar > 0 && names.containsKey(name.substring(0, dollar)))
                names.put(name, names.get(name.substring(0, dollar)) + "$Patch" + name.substring(dollar));
        }
        Remapper remapper = new SimpleRemapper(Opcodes.ASM9, names);
        for (ClassNode stub : stubs.values()) {
            if (stub.name.endsWith("Patch")) redirectSuperCalls(stub, load(classes, stub.superName, patched));
            ClassNode n = new ClassNode();
            stub.accept(new ClassRemapper(n, remapper));
            if (stub.name.endsWith("Patch")) merge(load(classes, n.name, patched), n);
            else write(classes, n);
        }
        for (String target : new HashSet<>(names.values()))
            if (patched.containsKey(target)) write(classes, patched.get(target));
        hookSeekInterval(classes, patched);
    }

    /** A mixin's super calls (before its names are mapped): to the kept original, or past the target. */
    static void redirectSuperCalls(ClassNode mixin, ClassNode target) {
        Set<String> declared = new HashSet<>();
        for (MethodNode m : target.methods) declared.add(m.name + m.desc);
        Set<String> own = new HashSet<>();
        for (MethodNode m : mixin.methods) own.add(m.name + m.desc);
        for (MethodNode m : mixin.methods)
            for (AbstractInsnNode i : m.instructions)
                if (i instanceof MethodInsnNode && i.getOpcode() == Opcodes.INVOKESPECIAL) {
                    MethodInsnNode call = (MethodInsnNode) i;
                    String key = call.name + call.desc;
                    if (!call.owner.equals(target.name) || call.name.equals("<init>")) continue;
                    // A super call to a method the target does not declare goes straight to the
                    // target's superclass, because after merging, the mixin's code runs inside the
                    // target itself.
                    if (!declared.contains(key)) call.owner = target.superName;
                    else if (own.contains(key)) call.name = call.name + "$leanback";
                }
    }

    /** Inside c, calls of the private method m were bound statically; once m is overridable they dispatch. */
    static void callVirtually(ClassNode c, MethodNode target) {
        for (MethodNode m : c.methods)
            for (AbstractInsnNode i : m.instructions)
                if (i instanceof MethodInsnNode && i.getOpcode() == Opcodes.INVOKESPECIAL) {
                    MethodInsnNode call = (MethodInsnNode) i;
                    if (call.owner.equals(c.name) && call.name.equals(target.name) && call.desc.equals(target.desc))
                        call.setOpcode(Opcodes.INVOKEVIRTUAL);
                }
    }

    static void merge(ClassNode target, ClassNode mixin) {
        Set<String> declared = new HashSet<>();
        for (MethodNode m : target.methods) declared.add(m.name + m.desc);
        for (MethodNode m : new ArrayList<>(mixin.methods)) {
            String key = m.name + m.desc;
            if (m.name.equals("<clinit>")) throw new IllegalStateException(mixin.name + ": static initialiser");
            if (m.name.equals("<init>") && declared.contains(key)) continue;
            if (!m.name.equals("<init>") && declared.contains(key)) {
                for (MethodNode o : target.methods)
                    if ((o.name + o.desc).equals(key)) {
                        // Unlike in leanback 1.0.0, the class's own method is renamed to
                        // m$leanback and made private, so the mixin's copy answers every caller
                        // and the original is reached only through the redirected super calls.
                        o.name = o.name + "$leanback";
                        o.access = o.access & ~ACCESS | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
                    }
            }
            target.methods.add(m);
        }
        target.fields.addAll(mixin.fields);
        for (InnerClassNode ic : mixin.innerClasses)
            if (ic.name.startsWith(target.name + "$Patch")) target.innerClasses.add(ic);
        target.version = Math.max(target.version & 0xFFFF, mixin.version & 0xFFFF);
    }

    /** ViewHolder.updateProgressInSeek: the step of a seek without thumbnails comes from getSeekInterval(forward). */
    static void hookSeekInterval(Path classes, Map<String, ClassNode> patched) throws IOException {
        String vh = W + "PlaybackTransportRowPresenter$ViewHolder";
        ClassNode c = load(classes, vh, patched);
        for (MethodNode m : c.methods) {
            if (!m.name.equals("updateProgressInSeek")) continue;
            for (AbstractInsnNode i : m.instructions) {
                if (!(i instanceof MethodInsnNode)
                        || !((MethodInsnNode) i).name.equals("getDefaultSeekIncrement")) continue;
                AbstractInsnNode store = i;
                while (store.getOpcode() != Opcodes.LSTORE) store = store.getNext();
                int local = ((VarInsnNode) store).var;
                // Right after leanback stores its own step into a long local, that value is kept
                // in mDefaultSeekInterval. The local is then overwritten by getSeekInterval,
                // called with the method's first argument, so the seek moves by that interval
                // instead of leanback's step.
                InsnList hook = new InsnList();
                hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
                hook.add(new VarInsnNode(Opcodes.LLOAD, local));
                hook.add(new FieldInsnNode(Opcodes.PUTFIELD, vh, "mDefaultSeekInterval", "J"));
                hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
                hook.add(new VarInsnNode(Opcodes.ILOAD, 1));
                hook.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, vh, "getSeekInterval", "(Z)J", false));
                hook.add(new VarInsnNode(Opcodes.LSTORE, local));
                m.instructions.insert(store, hook);
                write(classes, c);
                return;
            }
        }
        throw new IllegalStateException("no seek step in " + vh);
    }

    static void compile(Path classes, Path src, String sourcePath, Path out) throws IOException {
        List<File> sources = find(src, ".java").stream().map(Path::toFile).collect(Collectors.toList());
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            List<String> options = List.of("--release", "8", "-nowarn", "-implicit:none", "-proc:none",
                    "-d", out.toString(), "-sourcepath", sourcePath,
                    "-cp", classes + File.pathSeparator + System.getProperty("java.class.path"));
            if (!javac.getTask(null, fm, null, options, null, fm.getJavaFileObjectsFromFiles(sources)).call())
                throw new IllegalStateException("the leanback mixins do not compile");
        }
    }

    static List<Path> find(Path dir, String suffix) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).collect(Collectors.toList());
        }
    }

    static ClassNode load(Path classes, String name, Map<String, ClassNode> patched) throws IOException {
        ClassNode c = patched.get(name);
        if (c == null) {
            c = new ClassNode();
            new ClassReader(Files.readAllBytes(classes.resolve(name + ".class"))).accept(c, 0);
            patched.put(name, c);
        }
        return c;
    }

    static void write(Path classes, ClassNode c) throws IOException {
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        c.accept(w);
        Path p = classes.resolve(c.name + ".class");
        Files.createDirectories(p.getParent());
        Files.write(p, w.toByteArray());
    }
}
