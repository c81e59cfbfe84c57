# Documents may be edited by their owner, and by nobody on a Sunday.
Ksl::Policies.policy('owner') do |variables|
  puts "checking #{variables['user']}"
  variables['user'] == variables['owner'] ? true : "#{variables['user']} does not own the document"
end

Ksl::Policies.policy('weekday') do |variables|
  variables['day'] == 'Sunday' ? 'documents are not edited on Sunday' : true
end
