[#-- The shared include at the head of every template of DsModTemplateSQL; it holds no macro yet. --]
