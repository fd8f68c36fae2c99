// 平台实体元数据缓存的替身：从类路径上的两份元数据文件读出实体（产品的 entity/bos-image.entities，
// 平台的 entity/platform.entities）。文件格式：
//   entity <实体名> <表名> [pk=text] [route=<路由>] [tracker=<跟踪表>]
//     <属性> <类型> [引用实体] [子表] [column=<列名>]
// 类型为 text、long、int、date、bool、ref <实体>、multi <实体> <子表>；列名缺省为 f+属性名，
// 多选基础资料子表的列为 fpkid、fid、fbasedataid；每个实体都有主键属性 id（列 fid）。# 后为注释。
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    static final String[] FILES = {"entity/platform.entities", "entity/bos-image.entities"};
    private static Map<String, MainEntityType> types;
    private static final Map<String, CtLinkSetElement> LINK_SETS = new LinkedHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = all().get(name.toLowerCase(Locale.ROOT));
        if (t == null) {
            throw new KDException("实体 " + name + " 的元数据不存在");
        }
        return t;
    }

    /** 实体的跨租户关联配置；没有跟踪表的实体为 null */
    public static CtLinkSetElement getCtLinkSet(String name) {
        all();
        return LINK_SETS.get(name.toLowerCase(Locale.ROOT));
    }

    /** 全部实体（建表用） */
    public static Collection<MainEntityType> getAllTypes() {
        return new ArrayList<>(all().values());
    }

    private static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> loaded = new LinkedHashMap<>();
            for (String file : FILES) {
                try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                    if (in == null) {
                        throw new KDException("缺少实体元数据文件 " + file);
                    }
                    read(file, new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), loaded);
                } catch (IOException e) {
                    throw new KDException("读取实体元数据文件 " + file + " 失败: " + e.getMessage());
                }
            }
            for (MainEntityType t : loaded.values()) {
                for (DynamicProperty p : t.getProperties()) {
                    if (p.getRefEntity() != null) {
                        MainEntityType ref = loaded.get(p.getRefEntity().toLowerCase(Locale.ROOT));
                        if (ref == null) {
                            throw new KDException(t.getName() + "." + p.getName() + " 引用的实体 " + p.getRefEntity() + " 不存在");
                        }
                        p.setRefPkText(ref.isPkText());
                    }
                }
            }
            types = loaded;
        }
        return types;
    }

    private static void read(String file, BufferedReader reader, Map<String, MainEntityType> out) throws IOException {
        MainEntityType current = null;
        String line;
        int no = 0;
        while ((line = reader.readLine()) != null) {
            no++;
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] w = text.split("\\s+");
            Map<String, String> opts = new LinkedHashMap<>();
            java.util.List<String> args = new ArrayList<>();
            for (String s : w) {
                int eq = s.indexOf('=');
                if (eq > 0) {
                    opts.put(s.substring(0, eq).toLowerCase(Locale.ROOT), s.substring(eq + 1));
                } else {
                    args.add(s);
                }
            }
            if ("entity".equals(args.get(0))) {
                if (args.size() < 3) {
                    throw new KDException(file + ":" + no + " 实体行应为 entity <实体名> <表名>");
                }
                current = new MainEntityType(args.get(1), args.get(2).toLowerCase(Locale.ROOT), opts.getOrDefault("route", "sys"));
                boolean pkText = "text".equals(opts.get("pk"));
                current.setPkText(pkText);
                current.addProperty(new DynamicProperty("id", "fid",
                        pkText ? DynamicProperty.Kind.TEXT : DynamicProperty.Kind.LONG, null, null));
                if (opts.containsKey("tracker")) {
                    LINK_SETS.put(args.get(1).toLowerCase(Locale.ROOT), new CtLinkSetElement(opts.get("tracker").toLowerCase(Locale.ROOT)));
                }
                out.put(args.get(1).toLowerCase(Locale.ROOT), current);
                continue;
            }
            if (current == null || args.size() < 2) {
                throw new KDException(file + ":" + no + " 无法识别: " + line);
            }
            DynamicProperty.Kind kind;
            try {
                kind = DynamicProperty.Kind.valueOf(args.get(1).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new KDException(file + ":" + no + " 未知类型 " + args.get(1));
            }
            String ref = null;
            String sub = null;
            if (kind == DynamicProperty.Kind.REF || kind == DynamicProperty.Kind.MULTI) {
                if (args.size() < (kind == DynamicProperty.Kind.MULTI ? 4 : 3)) {
                    throw new KDException(file + ":" + no + " ref 需给出引用实体，multi 需给出引用实体与子表");
                }
                ref = args.get(2);
                sub = kind == DynamicProperty.Kind.MULTI ? args.get(3).toLowerCase(Locale.ROOT) : null;
            }
            String column = opts.getOrDefault("column",
                    kind == DynamicProperty.Kind.MULTI ? "fbasedataid" : "f" + args.get(0)).toLowerCase(Locale.ROOT);
            current.addProperty(new DynamicProperty(args.get(0), column, kind, ref, sub));
        }
    }
}
